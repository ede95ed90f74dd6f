/*
 * Stand-in for the FESA code generator, which is not served: it generates no code. synchronizeSubsets returns the
 * subset files already in the folder where LabDataBaseManager looks for them.
 */
package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Synchronizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Synchronizer.class);

    public void synchronize(FesaDocument fesaDocument) {
        synchronize(fesaDocument, true);
    }

    public void synchronize(FesaDocument fesaDocument, boolean force) {
        LOGGER.info("Code generator stand-in: no code generated for {}", fesaDocument.getName());
    }

    /**
     * @return the subset files in <code>&lt;project&gt;/subset</code> (or <code>&lt;FEC folder&gt;/subset</code> for
     *         an instance), or null if there are none
     */
    public List<File> synchronizeSubsets(FesaDocument fesaDocument) {
        File base = fesaDocument.getAbsoluteFile().getParentFile();
        File folder = new File(fesaDocument.isInstantiationClass() ? base : base.getParentFile(), "subset");
        File[] subsets = folder.listFiles((dir, name) -> name.endsWith(".subset") || name.endsWith(".deploysubset") || name.endsWith(".instancesubset"));
        return subsets == null || subsets.length == 0 ? null : Arrays.asList(subsets);
    }
}
