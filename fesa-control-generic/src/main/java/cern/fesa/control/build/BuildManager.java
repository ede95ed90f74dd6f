package cern.fesa.control.build;

import cern.fesa.model.document.FesaDocument;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The make targets and options used to build FESA projects.
 */
public class BuildManager {

    /**
     * @return the documents with the classes before the deploy-units, each kind in its given order
     */
    public static List<FesaDocument> sortFesaDocuments(List<FesaDocument> fesaDocuments) {
        // Sorts a copy, so the caller's list keeps its order and may be unmodifiable.
        List<FesaDocument> sorted = new ArrayList<FesaDocument>(fesaDocuments);
        // false sorts before true, so designs come first and deploy-units and instances after.
        // List.sort is stable, so each kind keeps its given order.
        sorted.sort(Comparator.comparing((FesaDocument document) -> !document.isDesignClass()));
        return sorted;
    }

    public String getMakeTargetClean() {
        return "clean";
    }

    /**
     * @return the build target, ending with a space: the CPU parameter is appended to it
     */
    public String getMakeTargetBuild() {
        return "all ";
    }

    public String getBuildOptions() {
        return "";
    }

    public int getNumberOfThreads() {
        // Always at least 1.
        return Runtime.getRuntime().availableProcessors();
    }
}
