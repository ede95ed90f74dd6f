package cern.fesa.control.release;

/**
 * A release environment: <code>Development</code>, <code>Integration</code>, <code>Production</code> or <code>inUse</code>.
 */
public class ReleaseEnvironment {

    private final String name;

    /**
     * The name is kept as given and is not checked against the four names listed above.
     */
    public ReleaseEnvironment(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
