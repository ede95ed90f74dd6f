package cern.fesa.control.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestSite;
import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.repository.LabRepositoryManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Releases onto the lab's areas under /common, which the tests make and remove.
 */
class ReleaseTest {

    static final String CONFIGURATION = "/common/export/fesa/global/etc/fesa/7.4.0";
    static final String[] MADE = { "/common/export/fesa/fesa-equipment/Pulser", "/common/export/fesa/local/fec01", "/common/export/fesa/local/fec02",
            "/common/fesadata/data/fec01", "/common/fesadata/data/fec02", "/common/export/nfsinit/fec01", "/common/export/nfsinit/fec02",
            "/common/usr/fesa/binary-repository/deploy-units/PulserDU", "/common/usr/fesa/htdocs/fex/fec01.zip", "/common/usr/fesa/htdocs/fex/fec02.zip" };
    static final String INFO_FILE = "/common/usr/fesa/binary-repository/deploy-units/deployment-system.xml";
    static boolean commonExisted;
    static boolean configurationExisted;
    static boolean infoFileExisted;

    @TempDir
    Path dir;

    File workspace;
    File db;
    LabRepositoryManager repository;
    LabDataBaseManager database;
    LabReleaseManager manager;

    @BeforeAll
    static void makeTheLabAreas() throws Exception {
        TestSite.start();
        commonExisted = new File("/common").exists();
        configurationExisted = new File(CONFIGURATION).exists();
        infoFileExisted = new File(INFO_FILE).exists();
        Files.createDirectories(Paths.get(CONFIGURATION));
        for (String file : new String[] { "cmw.cfg", "log.cfg", "fesa.fec.cfg", "messages.cfg", "messagesLab.cfg" }) {
            Files.writeString(Paths.get(CONFIGURATION, file), file);
        }
        Files.createDirectories(Paths.get("/common/usr/fesa/htdocs/fex"));
        Files.createDirectories(Paths.get("/common/export/nfsinit"));
    }

    @AfterAll
    static void removeWhatWasMade() throws Exception {
        String paths = commonExisted ? String.join(" ", MADE) + (configurationExisted ? "" : " " + CONFIGURATION) + (infoFileExisted ? "" : " " + INFO_FILE)
                : "/common";
        ProcessUtils.launchProcess("rm -rf " + paths, new File("/"));
        LabParameters.DONT_CHECK_REPOSITORY = false;
        LabParameters.EXPORT_TO_DATABASE = false;
    }

    @BeforeEach
    void wire() throws Exception {
        db = Files.createTempDirectory(dir, "db").toFile();
        System.setProperty("fesa.db.dir", db.getPath());
        workspace = TestSite.workspace(dir.toFile(), "Pulser");
        CredentialProvider credentials = new CredentialProvider("alice", "secret", "alice@example.org");
        repository = new LabRepositoryManager();
        repository.setCredentialProvider(credentials);
        database = new LabDataBaseManager();
        database.setCredentialProvider(credentials);
        database.setReleaseDatabase("DEV_GSI");
        manager = new LabReleaseManager();
        manager.setRepositoryManager(repository);
        manager.setDataBaseManager(database);
        manager.setBuildManager(new BuildManager());
        manager.setDefaultSynchronizer(SynchronizerFactory.getInstance().getSynchronizer(null));
        manager.setFexManager(new NavigatorManager());
        manager.setResourceLocator(new ResourceLocator(new File(dir.toFile(), "fesa")));
        manager.setCurrentReleaseEnvironment(new ReleaseEnvironment("Development"));
        manager.setSkipRepositoryCheck(true);
        manager.setDBExport(false);
    }

    static void assertFiles(String folder, String... names) {
        for (String name : names) {
            assertTrue(new File(folder, name).exists(), folder + "/" + name);
        }
    }

    @Test
    void precheckFollowsMake() {
        assertTrue(manager.precheckRelease(new File(workspace, "Pulser"), "x86_64"));
        assertFalse(manager.precheckRelease(dir.toFile(), "x86_64"));
    }

    @Test
    void releasesAClassInDevelopmentButNotItsDevVersion() throws Exception {
        manager.setDBExport(true);
        manager.release(TestSite.design(workspace), "x86_64", "", "fec01", false, false, "", false);
        String release = "/common/export/fesa/fesa-equipment/Pulser/1.2.0";
        assertFiles(release, "Pulser.design", "PulserInheritedView.xml", "PulserSchedulingView.xml", "libfesa-class-Pulser.a",
                "include/Pulser/Common/PulserDefs.h", "include/Pulser/RealTime/RTAction.h", "include/Pulser/Server/SetAction.h",
                "include/Pulser/GeneratedCode/Device.h");
        assertEquals("Pulser x86_64", Files.readString(Paths.get(release, "libfesa-class-Pulser.a")).trim());
        assertTrue(new File(db, "DEV_GSI/equipment-model/Pulser/1.2.0.xml").exists());

        manager.setDBExport(false);
        Files.writeString(TestSite.design(workspace).toPath(), Files.readString(TestSite.design(workspace).toPath()).replace("<class-major-version>1<", "<class-major-version>DEV<"));
        manager.release(TestSite.design(workspace), "x86_64", "", "fec01", false, false, "", false);
        assertFalse(new File("/common/export/fesa/fesa-equipment/Pulser/DEV").exists());
    }

    @Test
    void releasesASharedClassInProduction() throws Exception {
        manager.setCurrentReleaseEnvironment(new ReleaseEnvironment("Production"));
        FesaException refused = assertThrows(FesaException.class, () -> manager.release(TestSite.design(workspace), "x86_64", "", "fec01", false, false, "", false));
        assertTrue(refused.getMessage().contains("not under version control"), refused.getMessage());

        repository.shareProject(new File(workspace, "Pulser"), ProjectType.CLASS_PROJECT, true);
        database.setReleaseDatabase("PRO_GSI");
        manager.release(TestSite.design(workspace), "x86_64", "", "fec01", false, false, "", false);
        List<String> refs = Git.lsRemoteRepository().setRemote(repository.getProjectsRepositoryLocation(new File(workspace, "Pulser"), ProjectType.CLASS_PROJECT))
                .setTags(true).call().stream().map(Ref::getName).collect(Collectors.toList());
        assertTrue(refs.contains("refs/tags/1.2.0"), refs.toString());
        assertTrue(new File(db, "PRO_GSI/equipment-model/Pulser/1.2.0.xml").exists());
        assertFiles("/common/export/fesa/fesa-equipment/Pulser/1.2.0", "libfesa-class-Pulser.a");
    }

    @Test
    void releasesADeployUnitForOneFec() throws Exception {
        manager.release(TestSite.deployUnit(workspace), "x86_64", "", "fec01", true, true, "/opt/timing/custom.sh", true);
        String local = "/common/export/fesa/local/fec01/PulserDU-d";
        assertFiles(local, "cmw.cfg", "log.cfg", "fesa.cfg", "messages.cfg", "messagesLab.cfg", "PulserDU.instance", "PulserDU", "startManually_PulserDU_M.sh");
        assertTrue(new File(local, "PulserDU").canExecute());
        assertEquals("fesa", Files.getAttribute(Paths.get(local), "posix:group").toString());
        assertTrue(Files.readString(Paths.get("/common/export/fesa/local/fec01/FESA_software.versions")).startsWith("PulserDU 2.0.1 FESA 7.4.0 x86_64"));
        assertFiles("/common/usr/fesa/htdocs/fex", "fec01.zip");
        String binaries = "/common/usr/fesa/binary-repository/deploy-units/PulserDU/2.0.1";
        assertFiles(binaries, "PulserDU", "cmw.cfg", "startManually_PulserDU_M.sh");
        assertTrue(Files.readString(Paths.get("/common/usr/fesa/binary-repository/deploy-units/deployment-system.xml")).contains("name=\"PulserDU\""));
        Path nfsinit = Paths.get("/common/export/nfsinit/fec01");
        assertEquals(Paths.get("../global/fesa_64bit_dev_environment"), Files.readSymbolicLink(nfsinit.resolve("50_fesa_dev")));
        assertEquals(Paths.get("/opt/timing/custom.sh"), Files.readSymbolicLink(nfsinit.resolve("20_timing")));
        assertEquals(Paths.get("../global/cscofe"), Files.readSymbolicLink(nfsinit.resolve("60_cscofe")));
    }

    @Test
    void releasesADeployUnitForSeveralFecsAndThroughAnInstance() throws Exception {
        ProcessUtils.launchProcess("cp -r fec01 fec02", new File(workspace, "PulserDU/src/test"));
        manager.setCurrentReleaseEnvironment(new ReleaseEnvironment("Integration"));
        manager.release(TestSite.deployUnit(workspace), "x86_64", "", List.of("fec01", "fec02"), false, false, "", false);
        for (String fec : new String[] { "fec01", "fec02" }) {
            assertFiles("/common/export/fesa/local/" + fec + "/PulserDU", "PulserDU", "PulserDU.instance", "fesa.cfg");
            assertEquals(Paths.get("../global/fesa_64bit_int"), Files.readSymbolicLink(Paths.get("/common/export/nfsinit/" + fec + "/50_fesa_int")));
        }
        new File("/common/export/fesa/local/fec02/PulserDU/PulserDU.instance").delete();
        manager.release(new FesaDocument(new File(workspace, "PulserDU/src/test/fec02/DeviceData_PulserDU.instance")), "x86_64", "", "fec02", false, false, "", false);
        assertFiles("/common/export/fesa/local/fec02/PulserDU", "PulserDU.instance");
    }

    @Test
    void exportsADeployUnitWithItsClassesAndInstance() throws Exception {
        assertTrue(manager.exportAllToDatabase(TestSite.deployUnit(workspace), "fec01"));
        assertTrue(new File(db, "DEV_GSI/equipment-model/Pulser/1.2.0.xml").exists());
        assertTrue(new File(db, "DEV_GSI/deploy-unit/PulserDU/2.0.1.xml").exists());
        assertTrue(new File(db, "DEV_GSI/instance-unit/PulserDU/PulserDU_M.fec01.xml").exists());
        assertFalse(manager.exportAllToDatabase(TestSite.deployUnit(workspace), "fec09"));
    }

    @Test
    void copiesTheFexZipAndReleasesTheNavigator() throws Exception {
        File fec = new File(workspace, "PulserDU/src/test/fec01");
        File location = Files.createDirectory(dir.resolve("fex")).toFile();
        manager.copyDeployUnitFEXzipFile(TestSite.deployUnit(workspace), fec, location.getPath());
        assertFiles(location.getPath(), "fec01.zip");
        manager.setReleaseLocation(dir.resolve("dist").toString());
        manager.releaseNavigator(TestSite.instance(workspace));
        assertFiles(dir.resolve("dist/fesa-deploy-unit/fecs/PulserDU").toString(), "fec01DeviceData_PulserDU.instance.zip");
    }

    @Test
    void uploadsDocumentation() throws Exception {
        Path doc = Files.writeString(dir.resolve("Pulser" + System.nanoTime() + ".html"), "<html>Pulser</html>");
        File uploaded = new File(TestSite.start(), "dav/fesa/classes/" + doc.getFileName());
        assertTrue(manager.upload2Server(doc.toString(), false));
        assertEquals("<html>Pulser</html>", Files.readString(uploaded.toPath()));
        Files.writeString(doc, "<html>Pulser 2</html>");
        assertFalse(manager.upload2Server(doc.toString(), false), "the server keeps an existing document");
        assertTrue(manager.upload2Server(doc.toString(), true));
        assertEquals("<html>Pulser 2</html>", Files.readString(uploaded.toPath()));
    }
}
