package cern.fesa.model.entity.header;

/**
 * The information part of a deploy-unit.
 */
public class DeployUnitHeader {

    /**
     * Set once at construction and never changed.
     */
    private final String state;

    public DeployUnitHeader(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
