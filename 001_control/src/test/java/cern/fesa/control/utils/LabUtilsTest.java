package cern.fesa.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestSite;
import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class LabUtilsTest {

    @TempDir
    Path dir;

    @Test
    void deploymentSystemCopiesTheBinaryUnlessTheEntryIsInProduction() throws Exception {
        Document document = XmlUtils.buildDocument("<deploy-units/>");
        DSConfigResult added = DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.0", "7.4.0", "Development", -1, "t1"));
        assertTrue(added.isCopyBinary());
        DSConfigResult replaced = DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.0", "7.4.0", "Production", -1, "t2"));
        assertTrue(replaced.isCopyBinary());
        assertEquals(1, document.getElementsByTagName("deploy-unit").getLength());
        DSConfigResult kept = DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.0", "7.4.0", "Development", -1, "t3"));
        assertFalse(kept.isCopyBinary());
        assertTrue(DSConfigurationXMLAPI.insertDeployUnit(document, new DSDeployUnit("DU", "1.0.1", "7.4.0", "Development", -1, "t4")).isCopyBinary());
        String xml = XmlUtils.nodeToString(kept.getDocument());
        assertTrue(xml.contains("timestamp=\"t2\"") && xml.contains("version=\"1.0.1\"") && !xml.contains("t3"), xml);
    }

    @Test
    void versionsFileKeepsOneLinePerDeployUnit() throws Exception {
        File workspace = TestSite.workspace(dir.toFile(), "Pulser");
        FesaDocument deployUnit = new FesaDocument(new File(workspace, "PulserDU/src/PulserDU.deploy"));
        String fec = "testfec" + ProcessHandle.current().pid();
        File fecFolder = new File("/common/export/fesa/local/" + fec);
        boolean commonExisted = new File("/common").exists();
        try {
            fecFolder.mkdirs();
            Files.writeString(fecFolder.toPath().resolve("FESA_software.versions"), "OtherDU 1.0.0 FESA 7.4.0\nPulserDU 1.0.0 FESA 7.3.0\n");
            LabUtils utils = new LabUtils();
            utils.editFECversionsTextFile(deployUnit, "x86_64", fec);
            utils.editFECversionsTextFile(deployUnit, "x86_64", fec);
            List<String> lines = Files.readAllLines(fecFolder.toPath().resolve("FESA_software.versions"));
            assertEquals(2, lines.size(), lines.toString());
            assertEquals("OtherDU 1.0.0 FESA 7.4.0", lines.get(0));
            assertTrue(lines.get(1).startsWith("PulserDU 2.0.1 FESA 7.4.0 x86_64 Development "), lines.get(1));
        } finally {
            ProcessUtils.launchProcess("rm -rf " + (commonExisted ? fecFolder : "/common"), new File("/"));
        }
    }

    @Test
    void copiesIntoAFolderOrOntoAFileName() throws Exception {
        Path source = Files.writeString(dir.resolve("cmw.cfg"), "rda");
        Path folder = Files.createDirectory(dir.resolve("target"));
        LabUtils.copyFile(source.toString(), folder.toString());
        LabUtils.copyFile(source.toString(), folder.resolve("renamed.cfg").toString());
        assertEquals("rda", Files.readString(folder.resolve("cmw.cfg")));
        assertEquals("rda", Files.readString(folder.resolve("renamed.cfg")));
        assertThrows(IOException.class, () -> LabUtils.copyFile(dir.resolve("missing").toString(), folder.toString()));
    }

    @Test
    void createsAndRemovesSymbolicLinks() throws Exception {
        Files.writeString(dir.resolve("script"), "x");
        LabUtils.createSymbolicLink(dir.toString(), "script", "50_fesa");
        assertEquals(Path.of("script"), Files.readSymbolicLink(dir.resolve("50_fesa")));
        LabUtils.createSymbolicLink(dir.toString(), "other", "50_fesa");
        assertEquals(Path.of("other"), Files.readSymbolicLink(dir.resolve("50_fesa")));
        LabUtils.removeSymbolicLink(dir.toString(), "50_fesa");
        LabUtils.removeSymbolicLink(dir.toString(), "script");
        assertFalse(Files.exists(dir.resolve("50_fesa"), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertTrue(Files.exists(dir.resolve("script")));
    }

    @Test
    void changingToAMissingGroupFails() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("du/sub"));
        assertThrows(IOException.class, () -> LabUtils.changeGroupTo(folder.getParent().toFile(), "nogroup-" + ProcessHandle.current().pid(), true));
        LabUtils.changeGroupTo(folder.getParent().toFile(), "fesa", true);
        assertEquals("fesa", Files.getAttribute(folder, "posix:group").toString());
    }
}
