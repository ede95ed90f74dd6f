package cern.fesa.model.exception;

/**
 * Checked exception raised by the FESA model and control layers.
 */
public class FesaException extends Exception {

    /**
     * Kept fixed so serialized instances stay compatible between builds.
     */
    private static final long serialVersionUID = 1L;

    public FesaException(String message) {
        super(message);
    }

    public FesaException(String message, Throwable cause) {
        super(message, cause);
    }
}
