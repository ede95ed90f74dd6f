/*
 * Runs the lab release manager against the real /common areas. Each setup reserves fresh class,
 * deploy-unit and FEC names and records which paths those names will touch that do not exist yet.
 * It also seeds any missing global configuration files and keeps the bytes of the
 * deployment-system file, then wires a LabReleaseManager to repository, database, build,
 * synchronizer, navigator and resource collaborators. Tests release designs, deploy units and
 * instances under several environments, export into a folder-backed database, copy FEX zips and
 * upload documentation. Teardown deletes the recorded paths in one rm -rf, writes the saved bytes
 * back and resets two static LabParameters flags so they do not carry into the next test.
 */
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
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Releases onto the lab's areas under /common. Each test releases a class, a deploy-unit and FECs of names of its own;
 * what did not exist before a test is removed after it, and the deployment-system file gets its content back.
 */
class ReleaseTest {

    /**
     * Base-36 nanoTime is short and alphanumeric, so it can sit inside class and FEC names; with
     * COUNT it keeps names apart across runs that share the same /common areas.
     */
    static final String RUN = Long.toString(System.nanoTime(), 36);
    /**
     * Shared by every test in the JVM; each setup takes the next value, so two tests of one run
     * never reuse a name.
     */
    static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * Global configuration folder; a deploy-unit release is expected to bring its files into the
     * FEC's local folder (see releasesADeployUnitForOneFec).
     */
    static final String CONFIGURATION = "/common/export/fesa/global/etc/fesa/7.4.0";
    /**
     * Shared by all deploy units, so an existing file is saved and restored rather than deleted.
     */
    static final String INFO_FILE = "/common/usr/fesa/binary-repository/deploy-units/deployment-system.xml";

    @TempDir
    Path dir;

    TestSite.Workspace workspace;
    String name;
    String du;
    String fec;
    /**
     * JUnit's default per-method lifecycle builds a new instance for each test, so this list and
     * infoFile start empty and null every time.
     */
    final List<Path> made = new ArrayList<>();
    /**
     * Null when the file was missing before the test; then its outermost missing folder is in made
     * and gets deleted instead.
     */
    byte[] infoFile;
    /**
     * Folder the database manager writes its exports to; tests look up DEV_GSI/... and PRO_GSI/...
     * files beneath it.
     */
    File db;
    LabRepositoryManager repository;
    LabDataBaseManager database;
    LabReleaseManager manager;

    @BeforeAll
    static void startSite() throws Exception {
        TestSite.start();
    }

    /** Notes the outermost folder missing on the way to the path, which the test then makes; false if the path exists. */
    boolean claim(String path) {
        // Walks up from the path while nothing exists there, so missing ends as the highest absent
        // ancestor. For example, if /common/export/fesa/local exists but the FEC folder does not,
        // the FEC folder is recorded. NOFOLLOW_LINKS makes a dangling symlink count as present.
        Path missing = null;
        for (Path p = Paths.get(path); p != null && !Files.exists(p, LinkOption.NOFOLLOW_LINKS); p = p.getParent()) {
            missing = p;
        }
        // ArrayList.add always returns true, so the result is simply whether anything was missing.
        // Several claims under one absent ancestor add it more than once, which rm -rf tolerates.
        return missing != null && made.add(missing);
    }

    @BeforeEach
    void makeTheLabAreas() throws Exception {
        int n = COUNT.incrementAndGet();
        // Names look like Pulser<RUN><n> and fec<RUN><n>; the workspace builds class and
        // deploy-unit projects for them inside the temp folder.
        workspace = TestSite.workspace(dir.toFile(), "Pulser" + RUN + n, "fec" + RUN + n);
        name = workspace.name();
        du = name + "DU";
        fec = workspace.fec();
        // Claims only record; the release itself creates these folders, and teardown removes them.
        claim("/common/export/fesa/fesa-equipment/" + name);
        claim("/common/usr/fesa/binary-repository/deploy-units/" + du);
        // The second FEC name is used only by the several-FEC test, but it is claimed in every
        // test so any leftover is still cleaned.
        for (String f : new String[] { fec, fec + "b" }) {
            for (String area : new String[] { "/common/export/fesa/local/", "/common/fesadata/data/", "/common/export/nfsinit/", "/common/usr/fesa/htdocs/fex/" }) {
                // The fex area holds one <fec>.zip file per FEC, while the other areas hold one
                // folder per FEC.
                claim(area + f + (area.endsWith("fex/") ? ".zip" : ""));
            }
        }
        for (String file : new String[] { "cmw.cfg", "log.cfg", "fesa.fec.cfg", "messages.cfg", "messagesLab.cfg" }) {
            // Only files that are missing are written, each with its own name as content; the
            // claim comes first because writing them would make them exist.
            if (claim(CONFIGURATION + "/" + file)) {
                Files.createDirectories(Paths.get(CONFIGURATION));
                Files.writeString(Paths.get(CONFIGURATION, file), file);
            }
        }
        if (!claim(INFO_FILE)) {
            infoFile = Files.readAllBytes(Paths.get(INFO_FILE));
        }
        // If these folders were missing, the claims above already recorded them (or an ancestor)
        // through the per-FEC paths, so creating them here still leaves them to teardown.
        Files.createDirectories(Paths.get("/common/usr/fesa/htdocs/fex"));
        Files.createDirectories(Paths.get("/common/export/nfsinit"));

        db = Files.createTempDirectory(dir, "db").toFile();
        // Set before the database manager is built, so its exports land in this test's own folder.
        System.setProperty("fesa.db.dir", db.getPath());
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
        // Defaults for every test: Development environment, no repository check, no database
        // export; individual tests override them.
        manager.setCurrentReleaseEnvironment(new ReleaseEnvironment("Development"));
        manager.setSkipRepositoryCheck(true);
        manager.setDBExport(false);
    }

    @AfterEach
    void removeWhatWasMade() throws Exception {
        // One shell command with each path in single quotes, run from the root; with nothing made,
        // it is rm -rf with no operands.
        ProcessUtils.launchProcess("rm -rf " + made.stream().map(path -> "'" + path + "'").collect(Collectors.joining(" ")), new File("/"));
        if (infoFile != null) {
            Files.write(Paths.get(INFO_FILE), infoFile);
        }
        // Static flags outlive the test instance, so they are put back to false here.
        LabParameters.DONT_CHECK_REPOSITORY = false;
        LabParameters.EXPORT_TO_DATABASE = false;
    }

    static void assertFiles(String folder, String... names) {
        for (String name : names) {
            // The message names the expected path, so a failure shows which file was not produced.
            assertTrue(new File(folder, name).exists(), folder + "/" + name);
        }
    }

    @Test
    void precheckFollowsMake() {
        // True for the workspace's class project, false for the bare temp folder that holds no
        // project.
        assertTrue(manager.precheckRelease(workspace.classProject(), "x86_64"));
        assertFalse(manager.precheckRelease(dir.toFile(), "x86_64"));
    }

    @Test
    void releasesAClassInDevelopmentButNotItsDevVersion() throws Exception {
        manager.setDBExport(true);
        // Version 1.2.0 comes from the workspace design. With export on, the model is also written
        // to DEV_GSI/equipment-model/<name>/1.2.0.xml.
        manager.release(workspace.design(), "x86_64", "", fec, false, false, "", false);
        String release = "/common/export/fesa/fesa-equipment/" + name + "/1.2.0";
        assertFiles(release, name + ".design", name + "InheritedView.xml", name + "SchedulingView.xml", "libfesa-class-" + name + ".a",
                "include/" + name + "/Common/" + name + "Defs.h", "include/" + name + "/RealTime/RTAction.h", "include/" + name + "/Server/SetAction.h",
                "include/" + name + "/GeneratedCode/Device.h");
        // The test site's build writes the class name and platform into the library, which proves
        // the release copied the freshly built archive.
        assertEquals(name + " x86_64", Files.readString(Paths.get(release, "libfesa-class-" + name + ".a")).trim());
        assertTrue(new File(db, "DEV_GSI/equipment-model/" + name + "/1.2.0.xml").exists());

        manager.setDBExport(false);
        // Rewrites the major version to DEV; releasing that design must not create a DEV folder.
        Files.writeString(workspace.design().toPath(), Files.readString(workspace.design().toPath()).replace("<class-major-version>1<", "<class-major-version>DEV<"));
        manager.release(workspace.design(), "x86_64", "", fec, false, false, "", false);
        assertFalse(new File("/common/export/fesa/fesa-equipment/" + name + "/DEV").exists());
    }

    @Test
    void releasesASharedClassInProduction() throws Exception {
        manager.setCurrentReleaseEnvironment(new ReleaseEnvironment("Production"));
        // Production refuses a project that has not been shared, and the message says why.
        FesaException refused = assertThrows(FesaException.class, () -> manager.release(workspace.design(), "x86_64", "", fec, false, false, "", false));
        assertTrue(refused.getMessage().contains("not under version control"), refused.getMessage());

        // After sharing, the Production release succeeds, tags 1.2.0 on the remote and exports
        // into PRO_GSI.
        repository.shareProject(workspace.classProject(), ProjectType.CLASS_PROJECT, true);
        database.setReleaseDatabase("PRO_GSI");
        manager.release(workspace.design(), "x86_64", "", fec, false, false, "", false);
        List<String> refs = Git.lsRemoteRepository().setRemote(repository.getProjectsRepositoryLocation(workspace.classProject(), ProjectType.CLASS_PROJECT))
                .setTags(true).call().stream().map(Ref::getName).collect(Collectors.toList());
        assertTrue(refs.contains("refs/tags/1.2.0"), refs.toString());
        assertTrue(new File(db, "PRO_GSI/equipment-model/" + name + "/1.2.0.xml").exists());
        assertFiles("/common/export/fesa/fesa-equipment/" + name + "/1.2.0", "libfesa-class-" + name + ".a");
    }

    @Test
    void releasesADeployUnitForOneFec() throws Exception {
        manager.release(workspace.deployUnit(), "x86_64", "", fec, true, true, "/opt/timing/custom.sh", true);
        // In this Development release the local folder carries a -d suffix, unlike the Integration
        // release in the next test.
        String local = "/common/export/fesa/local/" + fec + "/" + du + "-d";
        assertFiles(local, "cmw.cfg", "log.cfg", "fesa.cfg", "messages.cfg", "messagesLab.cfg", du + ".instance", du, "startManually_" + du + "_M.sh");
        assertTrue(new File(local, du).canExecute());
        // The released folder's POSIX group must be fesa.
        assertEquals("fesa", Files.getAttribute(Paths.get(local), "posix:group").toString());
        // The versions line starts with deploy unit, its version 2.0.1, the framework version and
        // the platform.
        assertTrue(Files.readString(Paths.get("/common/export/fesa/local/" + fec + "/FESA_software.versions")).startsWith(du + " 2.0.1 FESA 7.4.0 x86_64"));
        assertFiles("/common/usr/fesa/htdocs/fex", fec + ".zip");
        String binaries = "/common/usr/fesa/binary-repository/deploy-units/" + du + "/2.0.1";
        assertFiles(binaries, du, "cmw.cfg", "startManually_" + du + "_M.sh");
        assertTrue(Files.readString(Paths.get(INFO_FILE)).contains("name=\"" + du + "\""));
        Path nfsinit = Paths.get("/common/export/nfsinit/" + fec);
        // nfsinit links are relative into ../global, except the custom timing script, which is
        // linked by its absolute path as given.
        assertEquals(Paths.get("../global/fesa_64bit_dev_environment"), Files.readSymbolicLink(nfsinit.resolve("50_fesa_dev")));
        assertEquals(Paths.get("/opt/timing/custom.sh"), Files.readSymbolicLink(nfsinit.resolve("20_timing")));
        assertEquals(Paths.get("../global/cscofe"), Files.readSymbolicLink(nfsinit.resolve("60_cscofe")));
    }

    @Test
    void releasesADeployUnitForSeveralFecsAndThroughAnInstance() throws Exception {
        // Copies the first FEC's instance folder inside the workspace, so the second FEC has
        // instance data; it lives in the temp folder and needs no claim.
        ProcessUtils.launchProcess("cp -r " + fec + " " + fec + "b", new File(workspace.deployUnitProject(), "src/test"));
        manager.setCurrentReleaseEnvironment(new ReleaseEnvironment("Integration"));
        manager.release(workspace.deployUnit(), "x86_64", "", List.of(fec, fec + "b"), false, false, "", false);
        for (String f : new String[] { fec, fec + "b" }) {
            assertFiles("/common/export/fesa/local/" + f + "/" + du, du, du + ".instance", "fesa.cfg");
            // Integration releases link 50_fesa_int to the integration environment instead of the
            // dev one.
            assertEquals(Paths.get("../global/fesa_64bit_int"), Files.readSymbolicLink(Paths.get("/common/export/nfsinit/" + f + "/50_fesa_int")));
        }
        String local = "/common/export/fesa/local/" + fec + "b/" + du;
        // Removes the instance file from the second FEC, then releases just that instance document
        // to check it is brought back on its own.
        new File(local, du + ".instance").delete();
        manager.release(new FesaDocument(new File(workspace.deployUnitProject(), "src/test/" + fec + "b/DeviceData_" + du + ".instance")), "x86_64", "", fec + "b",
                false, false, "", false);
        assertFiles(local, du + ".instance");
    }

    @Test
    void exportsADeployUnitWithItsClassesAndInstance() throws Exception {
        // True for the FEC that has instance data, exporting class, deploy unit and instance;
        // false for the second FEC, which this test never copies.
        assertTrue(manager.exportAllToDatabase(workspace.deployUnit(), fec));
        assertTrue(new File(db, "DEV_GSI/equipment-model/" + name + "/1.2.0.xml").exists());
        assertTrue(new File(db, "DEV_GSI/deploy-unit/" + du + "/2.0.1.xml").exists());
        assertTrue(new File(db, "DEV_GSI/instance-unit/" + du + "/" + du + "_M." + fec + ".xml").exists());
        assertFalse(manager.exportAllToDatabase(workspace.deployUnit(), fec + "b"));
    }

    @Test
    void copiesTheFexZipAndReleasesTheNavigator() throws Exception {
        File location = Files.createDirectory(dir.resolve("fex")).toFile();
        // The zip is named after the FEC and lands in the given folder.
        manager.copyDeployUnitFEXzipFile(workspace.deployUnit(), workspace.instance().getParentFile(), location.getPath());
        assertFiles(location.getPath(), fec + ".zip");
        manager.setReleaseLocation(dir.resolve("dist").toString());
        // The navigator release writes under the release location, in fesa-deploy-unit/fecs/<du>.
        manager.releaseNavigator(workspace.instance());
        assertFiles(dir.resolve("dist/fesa-deploy-unit/fecs/" + du).toString(), fec + "DeviceData_" + du + ".instance.zip");
    }

    @Test
    void uploadsDocumentation() throws Exception {
        Path doc = Files.writeString(dir.resolve(name + ".html"), "<html>\n<body>1</body>\n</html>\n");
        // start() yields the site folder; uploads appear under dav/fesa/classes with the
        // document's file name.
        File uploaded = new File(TestSite.start(), "dav/fesa/classes/" + doc.getFileName());
        assertTrue(manager.upload2Server(doc.toString(), false), "sent with Basic credentials");
        assertEquals("<html>\n<body>1</body>\n</html>\n", Files.readString(uploaded.toPath()));
        Files.writeString(doc, "<html>2</html>");
        // A replace answered 204 makes upload2Server return false even though the content is
        // stored.
        assertFalse(manager.upload2Server(doc.toString(), false), "a replaced document is answered 204, not 201");
        Files.writeString(doc, "<html>3</html>");
        // With the delete flag set, the old document is removed first, so the upload creates it
        // again and returns true.
        assertTrue(manager.upload2Server(doc.toString(), true), "deleted first, the document is created anew");
        assertEquals("<html>3</html>", Files.readString(uploaded.toPath()));
    }
}
