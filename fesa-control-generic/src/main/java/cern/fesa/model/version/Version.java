package cern.fesa.model.version;

import cern.fesa.model.exception.FesaException;

/**
 * A version <code>major.minor.tiny</code>, or the development version <code>DEV</code>, which is newer than any other.
 */
public class Version {

    private static final String DEV = "DEV";

    public final int major;
    public final int minor;
    public final int tiny;

    /**
     * A DEV version still holds 0.0.0 in its numbers, so test isDev rather than the numbers to
     * tell it from 0.0.0.
     */
    private final boolean dev;

    public Version(int major, int minor, int tiny) {
        this.major = major;
        this.minor = minor;
        this.tiny = tiny;
        this.dev = false;
    }

    /**
     * @param version <code>x.y.z</code> or <code>DEV</code>
     * @throws FesaException if the text is neither
     */
    public Version(String version) throws FesaException {
        // Null is treated as empty text, which fails the three-part check below and throws.
        String text = version == null ? "" : version.trim();
        String[] parts = text.split("\\.");
        this.dev = DEV.equals(text);
        if (dev) {
            // DEV gets zeros so that every final field is assigned.
            major = minor = tiny = 0;
        } else if (parts.length == 3) {
            try {
                // "1..2" fails here on the empty middle part. "1.2." fails the length check,
                // because split drops trailing empty parts.
                major = Integer.parseInt(parts[0]);
                minor = Integer.parseInt(parts[1]);
                tiny = Integer.parseInt(parts[2]);
            } catch (NumberFormatException e) {
                throw new FesaException("Invalid version: " + version, e);
            }
        } else {
            throw new FesaException("Invalid version: " + version);
        }
    }

    /**
     * Same as the int constructor: no range check is made.
     */
    public static Version createVersionNoCheck(int major, int minor, int tiny) {
        return new Version(major, minor, tiny);
    }

    public boolean isDev() {
        return dev;
    }

    /**
     * @return true if this version is the same as or newer than the other
     */
    public boolean greaterOrEqual(Version other) {
        // DEV is newer than any numbered version, and DEV against DEV counts as equal, so the
        // result is just whether this one is DEV.
        if (dev || other.dev) {
            return dev;
        }
        // The parts compare numerically, most significant first, so 1.2.0 is older than 1.10.0.
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        return tiny >= other.tiny;
    }

    /**
     * @return true for the same version, or for the text it prints, such as <code>"DEV"</code>
     */
    @Override
    public boolean equals(Object obj) {
        // A String holding the printed form also matches: new Version(1, 2, 0).equals("1.2.0") is
        // true.
        return (obj instanceof Version || obj instanceof String) && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // The hash comes from the printed form, which keeps it consistent with equals.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return dev ? DEV : major + "." + minor + "." + tiny;
    }
}
