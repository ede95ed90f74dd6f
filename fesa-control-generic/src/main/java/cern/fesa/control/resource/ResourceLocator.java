package cern.fesa.control.resource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Locates the FESA framework installations, handed in by the caller.
 */
public class ResourceLocator {

    private final List<File> frameworkLocations;

    public ResourceLocator(File... frameworkLocations) {
        // Arrays.asList gives a fixed-size list backed by the given array. It is empty when called
        // without arguments and cannot be added to.
        this.frameworkLocations = Arrays.asList(frameworkLocations);
    }

    public List<File> getAllFrameworkLocations() {
        return frameworkLocations;
    }
}
