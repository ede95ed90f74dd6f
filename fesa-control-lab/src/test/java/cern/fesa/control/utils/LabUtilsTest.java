/*
 * Checks how DSConfigurationXMLAPI.insertDeployUnit merges entries into a deploy-units document
 * and when it asks for the binary to be copied.
 */
package cern.fesa.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.model.xml.XmlUtils;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class LabUtilsTest {

    @Test
    void deploymentSystemCopiesTheBinaryUnlessTheEntryIsInProduction() throws Exception {
        Document document = XmlUtils.buildDocument("<deploy-units/>");
        DSConfigResult added = DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.0", "7.4.0", "Development", -1, "t1"));
        assertTrue(added.isCopyBinary());
        // The same name and version in Production replaces the entry, still as one element, and
        // copies.
        DSConfigResult replaced = DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.0", "7.4.0", "Production", -1, "t2"));
        assertTrue(replaced.isCopyBinary());
        assertEquals(1, document.getElementsByTagName("deploy-unit").getLength());
        // A Development entry does not overwrite the Production one: no copy is asked for, and
        // timestamp t2 stays while t3 never appears.
        DSConfigResult kept = DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.0", "7.4.0", "Development", -1, "t3"));
        assertFalse(kept.isCopyBinary());
        // A new version always copies.
        assertTrue(DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.1", "7.4.0", "Development", -1, "t4")).isCopyBinary());
        String xml = XmlUtils.nodeToString(kept.getDocument());
        assertTrue(xml.contains("timestamp=\"t2\"") && xml.contains("version=\"1.0.1\"") && !xml.contains("t3"), xml);
    }
}
