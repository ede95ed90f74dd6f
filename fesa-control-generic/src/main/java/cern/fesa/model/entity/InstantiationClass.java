/*
 * Reads an instance document. Its name and version are those of the deploy-unit it instantiates,
 * read from information, together with the server name, the FEC derived from that name, and the
 * device-instance elements found under any class.
 */
package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The device instances of a deploy-unit on one FEC (<code>instantiation-unit</code>).
 */
public class InstantiationClass extends FesaEntity {

    /**
     * The * step matches every class element, so devices from all classes of the instance are
     * returned together, in document order.
     */
    private static final String DEVICES = "instantiation-unit/classes/*/device-instance";

    public InstantiationClass(Document document) {
        super(document);
    }

    @Override
    public String getName() {
        return getDeployUnitName();
    }

    @Override
    public Version getVersion() throws FesaException {
        // The version is the deploy-unit's version, read from deploy-unit-major-version and its
        // siblings under information.
        return getDeployUnitVersion();
    }

    public String getDeployUnitName() {
        return getText("instantiation-unit/information/deploy-unit-name");
    }

    public Version getDeployUnitVersion() throws FesaException {
        return getVersion("instantiation-unit/information/deploy-unit-");
    }

    public String getServerName() {
        return getText("instantiation-unit/information/server-name");
    }

    /**
     * @return the FEC, what follows the last '.' of the server name
     */
    public String getFecName() {
        // A server name must be present, since substring is called on it directly.
        String serverName = getServerName();
        // lastIndexOf gives -1 when there is no dot, so the whole name is returned. For example,
        // "srv.fec1" gives "fec1" and "fec1" stays "fec1".
        return serverName.substring(serverName.lastIndexOf('.') + 1);
    }

    public List<Element> getAllDeviceElements() {
        List<Element> devices = new ArrayList<Element>();
        for (Node node : getNodes(DEVICES)) {
            // The cast holds because the XPath selects only device-instance elements.
            devices.add((Element) node);
        }
        return devices;
    }

    /**
     * Returns the first device in document order whose name attribute matches, or null when none
     * does.
     */
    public Element getAnyDeviceElement(String name) {
        for (Element device : getAllDeviceElements()) {
            if (device.getAttribute("name").equals(name)) {
                return device;
            }
        }
        return null;
    }
}
