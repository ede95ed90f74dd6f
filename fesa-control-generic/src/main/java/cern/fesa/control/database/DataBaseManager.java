package cern.fesa.control.database;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;

/**
 * Exports FESA documents to the FESA configuration database.
 */
public interface DataBaseManager {

    /**
     * Exports an instance.
     *
     * @return true if exported
     */
    boolean export(FesaDocument fesaDocument) throws FesaException;

    /**
     * Exports a class design or a deploy-unit for the CPU.
     *
     * @return true if exported
     */
    boolean export(FesaDocument fesaDocument, String cpu) throws FesaException;
}
