package cern.fesa.model.entity.header;

import cern.fesa.model.version.Version;

/**
 * A class used by a deploy-unit: its name, version and project folder.
 */
public class DesignClassHeader {

    /**
     * Immutable. The version is what the database checks use to build one lookup URL per class a
     * deploy-unit uses.
     */
    private final String name;
    private final Version version;
    private final String path;

    public DesignClassHeader(String name, Version version, String path) {
        this.name = name;
        this.version = version;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }
}
