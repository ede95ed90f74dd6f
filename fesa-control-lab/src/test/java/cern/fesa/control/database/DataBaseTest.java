/*
 * Tests the lab database manager's export and listing against the test site, with the database
 * kept as files below a fresh folder passed through the fesa.db.dir system property. Each test
 * gets a new copy of the sample workspace and a manager with fixed credentials, then edits the
 * design, deploy-unit or instance text in place and checks the stored XML files or the exceptions.
 * The cases cover evaluated constants, version checks per environment, deploy-unit and instance
 * export, subsets, DEV versions, and the listing of designs and devices.
 */
package cern.fesa.control.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestSite;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataBaseTest {

    /**
     * Static so the static helper stored() can read it; setUp replaces it for each test.
     */
    static File db;

    @TempDir
    Path dir;

    TestSite.Workspace workspace;
    LabDataBaseManager manager;

    @BeforeAll
    static void startSite() throws Exception {
        // Starts the shared test site once per JVM; later calls to TestSite.start return the same
        // folder.
        TestSite.start();
    }

    @BeforeEach
    void setUp() throws Exception {
        db = Files.createTempDirectory(dir, "db").toFile();
        // Points the database at a new empty folder for this test, set before the manager is made.
        System.setProperty("fesa.db.dir", db.getPath());
        workspace = TestSite.workspace(dir.toFile(), "Pulser", "fec01");
        manager = new LabDataBaseManager();
        manager.setCredentialProvider(new CredentialProvider("alice", "secret", "alice@example.org"));
    }

    static void replace(File file, String from, String to) throws Exception {
        // Replaces every occurrence as plain text; a text that isn't found leaves the file as it
        // was.
        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(from, to));
    }

    static String stored(String path) throws Exception {
        // The path is relative to this test's database folder, in the form
        // environment/kind/name/version.xml.
        return Files.readString(new File(db, path).toPath());
    }

    /** A subset of the class, in the folder where the code generator writes it. */
    void defineSubset() throws Exception {
        // Declares subset PulserLite in the design, then writes the subset file as a copy of the
        // edited design with class name PulserLite and minor version 0, so it is stored as 1.0.0.
        replace(workspace.design(), "<custom-types>", "<interface><subset-interfaces><subset name=\"PulserLite\"/></subset-interfaces></interface><custom-types>");
        File subset = new File(workspace.root(), "Pulser/subset/PulserLite.subset");
        subset.getParentFile().mkdirs();
        Files.writeString(subset.toPath(), Files.readString(workspace.design().toPath()).replace("<class-name>Pulser<", "<class-name>PulserLite<")
                .replace("<class-minor-version>2<", "<class-minor-version>0<"));
    }

    /** The stored constant's evaluated value, or null. */
    static String evaluated(String xml, String name) {
        // First finds the whole opening tag of the named constant, asserting it exists, then looks
        // for evaluated-value only inside that tag.
        Matcher constant = Pattern.compile("<constant[^>]*name=\"" + name + "\"[^>]*>").matcher(xml);
        assertTrue(constant.find(), name);
        Matcher value = Pattern.compile("evaluated-value=\"([^\"]*)\"").matcher(constant.group());
        return value.find() ? value.group(1) : null;
    }

    @Test
    void exportsADesignWithEvaluatedConstants() throws Exception {
        // The added constants cover hex (0x0F gives 15), integer division of another constant (6 /
        // 4 gives 1), a bool, a double product (2.5e-3 * 2 gives 0.005) and an exponent written
        // out in full (6.02e+23 gives 602000000000000000000000).
        replace(workspace.design(), "<custom-types>", "<custom-types><constant name=\"MASK\" type=\"uint32_t\" value=\"0x0F\"/>"
                + "<constant name=\"NB_MAGNETS\" type=\"int32_t\" value=\"6\"/><constant name=\"QUARTER\" type=\"int32_t\" value=\"NB_MAGNETS / 4\"/>"
                + "<constant name=\"ENABLED\" type=\"bool\" value=\"true\"/><constant name=\"STEP\" type=\"double\" value=\"2.5e-3 * 2\"/>"
                + "<constant name=\"AVOGADRO\" type=\"double\" value=\"6.02e+23\"/>");
        manager.setReleaseDatabase("DEV_GSI");
        assertTrue(manager.export(workspace.design(), "x86_64"));
        String xml = stored("DEV_GSI/equipment-model/Pulser/1.2.0.xml");
        // BUFFER_SIZE and LABEL come from the sample design; LABEL is stored without an
        // evaluated-value attribute.
        assertEquals("16", evaluated(xml, "BUFFER_SIZE"));
        assertEquals("15", evaluated(xml, "MASK"));
        assertEquals("1", evaluated(xml, "QUARTER"));
        assertEquals("true", evaluated(xml, "ENABLED"));
        assertEquals("0.005", evaluated(xml, "STEP"));
        assertEquals("602000000000000000000000", evaluated(xml, "AVOGADRO"));
        assertNull(evaluated(xml, "LABEL"));
    }

    @Test
    void refusesADesignWhoseVersionIsAlreadyInTheDatabase() throws Exception {
        // In integration and production the same version and an older one (1.1.0 after 1.2.0) are
        // refused and a newer one (1.3.0) passes; the design then goes back to 1.2.0 for the next
        // environment.
        for (String environment : new String[] { "INT_GSI", "PRO_GSI" }) {
            manager.setReleaseDatabase(environment);
            assertTrue(manager.export(workspace.design(), "x86_64"));
            assertTrue(new File(db, environment + "/equipment-model/Pulser/1.2.0.xml").exists());
            assertThrows(FesaException.class, () -> manager.export(workspace.design(), "x86_64"), "same version");
            replace(workspace.design(), "<class-minor-version>2<", "<class-minor-version>1<");
            assertThrows(FesaException.class, () -> manager.export(workspace.design(), "x86_64"), "newer version in the database");
            replace(workspace.design(), "<class-minor-version>1<", "<class-minor-version>3<");
            assertTrue(manager.export(workspace.design(), "x86_64"));
            replace(workspace.design(), "<class-minor-version>3<", "<class-minor-version>2<");
        }
        manager.setReleaseDatabase("DEV_GSI");
        // Development has no version check, so exporting 1.2.0 again passes twice.
        assertTrue(manager.export(workspace.design(), "x86_64"), "no check in Development");
        assertTrue(manager.export(workspace.design(), "x86_64"));
    }

    @Test
    void exportsADeployUnitToProductionFromFesa420On() throws Exception {
        manager.setReleaseDatabase("DEV_GSI");
        assertTrue(manager.export(workspace.deployUnit(), "x86_64"));
        assertTrue(stored("DEV_GSI/deploy-unit/PulserDU/2.0.1.xml").contains("PulserDU"));
        manager.setReleaseDatabase("PRO_GSI");
        assertTrue(manager.export(workspace.deployUnit(), "x86_64"));
        assertTrue(new File(db, "PRO_GSI/deploy-unit/PulserDU/2.0.1.xml").exists());
        // A second export of 2.0.1 to production is refused.
        assertThrows(FesaException.class, () -> manager.export(workspace.deployUnit(), "x86_64"));
        // With the framework version lowered to 4.1.0 the export fails even under the new number
        // 2.5.1, and nothing is stored for it.
        replace(workspace.deployUnit(), "<fesa-version>7.4.0<", "<fesa-version>4.1.0<");
        replace(workspace.deployUnit(), "<deploy-unit-minor-version>0<", "<deploy-unit-minor-version>5<");
        assertThrows(FesaException.class, () -> manager.export(workspace.deployUnit(), "x86_64"));
        assertFalse(new File(db, "PRO_GSI/deploy-unit/PulserDU/2.5.1.xml").exists());
    }

    @Test
    void exportsAnInstanceAndWritesTheDeviceIdsBack() throws Exception {
        for (String environment : new String[] { "DEV_GSI", "INT_GSI", "PRO_GSI" }) {
            manager.setReleaseDatabase(environment);
            // IDs from the previous round are removed first, so each environment gives them out
            // again: PLS1 gets 1 and PLS2 gets 2, written back into the local instance file.
            LabDataBaseManager.removeDeviceInstanceIDs(workspace.instance());
            assertTrue(manager.export(workspace.instance()));
            assertTrue(stored(environment + "/instance-unit/PulserDU/PulserDU_M.fec01.xml").contains("ID=\""), environment);
            InstantiationClass local = (InstantiationClass) workspace.instance().read();
            assertEquals("1", local.getAnyDeviceElement("PLS1").getAttribute("ID"), environment);
            assertEquals("2", local.getAnyDeviceElement("PLS2").getAttribute("ID"), environment);
        }
        LabDataBaseManager.removeDeviceInstanceIDs(workspace.instance());
        assertFalse(((InstantiationClass) workspace.instance().read()).getAnyDeviceElement("PLS1").hasAttribute("ID"));
        // Passing a design document to the instance export is refused.
        assertThrows(FesaException.class, () -> manager.export(workspace.design()), "not an instance");
    }

    @Test
    void exportsTheSubsetsOfADesign() throws Exception {
        defineSubset();
        manager.setReleaseDatabase("DEV_GSI");
        // Exporting the design to development also stores its subset; in integration
        // exportAllSubsets with the subset document stores it as well.
        assertTrue(manager.export(workspace.design(), "x86_64"));
        assertTrue(new File(db, "DEV_GSI/equipment-model/PulserLite/1.0.0.xml").exists());
        manager.setReleaseDatabase("INT_GSI");
        assertTrue(manager.exportAllSubsets(workspace.design(), List.of(new FesaDocument(new File(workspace.root(), "Pulser/subset/PulserLite.subset"))), "x86_64"));
        assertTrue(new File(db, "INT_GSI/equipment-model/PulserLite/1.0.0.xml").exists());
    }

    @Test
    void refusesDevVersions() throws Exception {
        manager.setReleaseDatabase("DEV_GSI");
        // A DEV major version is refused for a design and, on the instance, for its deploy-unit
        // version, and no database folder is made at all.
        replace(workspace.design(), "<class-major-version>1<", "<class-major-version>DEV<");
        assertThrows(FesaException.class, () -> manager.export(workspace.design(), "x86_64"));
        replace(workspace.instance(), "<deploy-unit-major-version>2<", "<deploy-unit-major-version>DEV<");
        assertThrows(FesaException.class, () -> manager.export(workspace.instance()));
        assertFalse(new File(db, "DEV_GSI").exists());
    }

    @Test
    void listsDesignsInTheDatabase() throws Exception {
        manager.setReleaseDatabase("INT_GSI");
        manager.export(workspace.design(), "x86_64");
        manager.export(workspace.deployUnit(), "x86_64");
        defineSubset();
        manager.export(workspace.design(), "x86_64");
        Map<String, LabDataBaseManager.DesignInfo> designs = manager.listFESADesignsInDB(workspace.design());
        // The design's listing holds the subset's 1.0.0 and its own 1.2.0, keyed by version in
        // that order; the deploy-unit is listed separately under 2.0.1.
        assertEquals(List.of("1.0.0", "1.2.0"), List.copyOf(designs.keySet()));
        assertEquals("PulserLite", designs.get("1.0.0").getName());
        assertEquals("Pulse generator", designs.get("1.2.0").getDescription());
        assertEquals("7.4.0", designs.get("1.2.0").getFesaVersion().toString());
        assertEquals("PulserDU", manager.listFESADesignsInDB(workspace.deployUnit()).get("2.0.1").getName());
        manager.setReleaseDatabase("DEV_GSI");
        // Nothing was exported to development in this test, so its listing is empty.
        assertTrue(manager.listFESADesignsInDB(workspace.design()).isEmpty());
    }

    @Test
    void listsDeviceInformation() throws Exception {
        manager.setReleaseDatabase("PRO_GSI");
        manager.export(workspace.deployUnit(), "x86_64");
        manager.export(workspace.instance());
        // The device listing is written to System.err, so it is captured in a buffer, and finally
        // puts the original stream back even if the call throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            manager.listFESADeviceInformationInDB((InstantiationClass) workspace.instance().read());
        } finally {
            System.setErr(err);
        }
        // Expects a row with the device name, its ID in brackets, the FEC, the instance name and
        // the class with its version shown as 1.2 and 0, with the spacing allowed to vary.
        assertTrue(log.toString().matches("(?s).*PLS2 +\\[2 +\\]: fec01 *\\| PulserDU_M.fec01 *\\| Pulser +\\( 1\\.2 +0 *\\).*"), log.toString());
    }
}
