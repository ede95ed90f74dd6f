/*
 * Reads a class design document: its name and version from the information element, and the sorted
 * names of its subset interfaces.
 */
package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A FESA class design (<code>equipment-model</code>).
 */
public class DesignClass extends FesaEntity {

    /**
     * Types of the design constants, as written in their <code>type</code> attribute.
     */
    public enum ConstantType {
        STRING;

        @Override
        public String toString() {
            // Lower-casing makes STRING print as "string", the form used in the type attribute.
            return name().toLowerCase();
        }
    }

    public DesignClass(Document document) {
        super(document);
    }

    @Override
    public String getName() {
        return getText("equipment-model/information/class-name");
    }

    @Override
    public Version getVersion() throws FesaException {
        // The prefix expands to class-major-version, class-minor-version and class-tiny-version.
        return getVersion("equipment-model/information/class-");
    }

    public SortedSet<String> getSubsetNames() {
        // A TreeSet sorts the names and drops duplicates. A subset without a name attribute adds
        // the empty string, because DOM getAttribute returns "" for a missing attribute.
        SortedSet<String> names = new TreeSet<String>();
        for (Node node : getNodes("equipment-model/interface/subset-interfaces/subset")) {
            names.add(((Element) node).getAttribute("name"));
        }
        return names;
    }
}
