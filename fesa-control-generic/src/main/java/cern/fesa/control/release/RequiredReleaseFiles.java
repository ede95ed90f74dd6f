package cern.fesa.control.release;

/**
 * Files a FESA project needs to be released.
 */
public enum RequiredReleaseFiles {
    /**
     * getName() returns the file name "Makefile.specific", whereas name() returns
     * MAKEFILE_SPECIFIC.
     */
    MAKEFILE_SPECIFIC("Makefile.specific");

    private final String name;

    RequiredReleaseFiles(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
