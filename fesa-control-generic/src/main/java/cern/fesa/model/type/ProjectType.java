package cern.fesa.model.type;

/**
 * The kinds of FESA projects.
 */
public enum ProjectType {
    /**
     * isReleased accepts only these two kinds; a null kind is refused with a FesaException.
     */
    CLASS_PROJECT,
    DEPLOY_UNIT_PROJECT
}
