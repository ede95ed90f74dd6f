/*
 * Packs one instance file into a zip archive beside it, named after the folder that holds the
 * instance, as the navigator configuration.
 */
package cern.fesa.control.navigator;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Prepares the configuration of the FESA navigator (FEX) for an instance.
 */
public class NavigatorManager {

    /**
     * Writes <code>&lt;instance folder&gt;/&lt;that folder's name&gt;.zip</code> holding the instance.
     */
    public void prepare(FesaDocument instance) throws FesaException {
        // Taking the absolute file first keeps getParentFile from returning null for a bare
        // relative name. For example, /w/du/src/fec1.instance gives /w/du/src/src.zip.
        File folder = instance.getAbsoluteFile().getParentFile();
        File zipFile = new File(folder, folder.getName() + ".zip");
        // An existing zip is overwritten, and try-with-resources closes the stream even when
        // reading or writing fails.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry(instance.getName()));
            zip.write(Files.readAllBytes(instance.toPath()));
            zip.closeEntry();
        } catch (Exception e) {
            // Every failure, including a missing instance file, is reported with the instance's
            // name.
            throw new FesaException("Could not prepare the navigator configuration of " + instance.getName(), e);
        }
    }
}
