/*
 * Tests the release side against a copy of the sample workspace made fresh before each test. It
 * covers the order of documents for a release, a release whose build writes the expected library
 * and one that fails once its Makefile is gone, releasing a navigator configuration only after it
 * is prepared, the released check for class and deploy-unit projects, and the fake repository's
 * status listing.
 */
package cern.fesa.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.release.DefaultReleaseManager;
import cern.fesa.control.repository.RepositoryManagerFake;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlTest {

    /**
     * JUnit makes and removes this folder for each test; it holds the workspace copy and, in some
     * tests, the release or binary locations.
     */
    @TempDir
    Path dir;

    File workspace;

    @BeforeEach
    void copyWorkspace() throws Exception {
        // The copy is made with cp -r through a shell so each test edits its own files and the
        // resources stay untouched; the source path is relative, so tests must run with the module
        // folder as working directory.
        workspace = dir.resolve("workspace").toFile();
        ProcessUtils.launchProcess("cp -r '" + new File("src/test/resources/workspace").getAbsolutePath() + "' '" + workspace + "'", dir.toFile());
    }

    @Test
    void sortsClassesBeforeDeployUnits() {
        FesaDocument du = new FesaDocument(new File(workspace, "PulserDU/src/PulserDU.deploy"));
        FesaDocument design = new FesaDocument(new File(workspace, "Pulser/src/Pulser.design"));
        FesaDocument other = new FesaDocument(new File(workspace, "Other/src/Other.design"));
        // Input order du, design, other comes back as design, other, du: the designs first,
        // keeping their relative order, then the deploy-unit.
        assertEquals(List.of(design, other, du), new DefaultReleaseManager().sortForRelease(List.of(du, design, other)));
    }

    @Test
    void releaseRunsMakeWithTheReleaseParameters() throws Exception {
        DefaultReleaseManager manager = new DefaultReleaseManager();
        manager.release(new FesaDocument(new File(workspace, "Pulser/src/Pulser.design")), "x86_64", "", "fec01", false, false, "", false);
        // The library the build writes holds the class name, the CPU and PRO; trim removes the
        // trailing newline before comparing.
        assertEquals("Pulser x86_64 PRO", Files.readString(workspace.toPath().resolve("Pulser/build/lib/x86_64/libfesa-class-Pulser.a")).trim());
        // With the deploy-unit's Makefile removed, its release must end in FesaException.
        new File(workspace, "PulserDU/Makefile").delete();
        assertThrows(FesaException.class, () -> manager.release(new FesaDocument(new File(workspace, "PulserDU/src/PulserDU.deploy")),
                "x86_64", "", "fec01", false, false, "", false));
    }

    @Test
    void releasesTheNavigatorConfigurationAfterItIsPrepared() throws Exception {
        DefaultReleaseManager manager = new DefaultReleaseManager();
        // The release location points into the temporary folder so the zip is written below it.
        manager.setReleaseLocation(dir.resolve("release").toString());
        FesaDocument instance = new FesaDocument(new File(workspace, "PulserDU/src/test/fec01/DeviceData_PulserDU.instance"));
        // Releasing before NavigatorManager.prepare fails; after preparing, the instance is zipped
        // under fesa-deploy-unit/fecs/<deploy-unit>/ with the FEC name put in front of the file
        // name.
        assertThrows(FesaException.class, () -> manager.releaseNavigator(instance));
        new NavigatorManager().prepare(instance);
        manager.releaseNavigator(instance);
        File released = dir.resolve("release/fesa-deploy-unit/fecs/PulserDU/fec01DeviceData_PulserDU.instance.zip").toFile();
        try (ZipFile zip = new ZipFile(released)) {
            assertTrue(zip.getEntry("DeviceData_PulserDU.instance") != null);
        }
    }

    @Test
    void isReleasedKnowsOnlyClassesAndDeployUnits() throws Exception {
        DefaultReleaseManager manager = new DefaultReleaseManager();
        // With a null project type and no binary location set, the check fails.
        assertThrows(FesaException.class, () -> manager.isReleased("Pulser", new Version(1, 2, 0), null, "x86_64"));
        manager.setBinaryLocation(dir.toString());
        // A folder fesa-class/<name>/<version> below the binary location makes the class released,
        // but not a deploy-unit of the same name and version.
        Files.createDirectories(dir.resolve("fesa-class/Pulser/1.2.0"));
        assertTrue(manager.isReleased("Pulser", new Version(1, 2, 0), ProjectType.CLASS_PROJECT, "x86_64"));
        assertFalse(manager.isReleased("Pulser", new Version(1, 2, 0), ProjectType.DEPLOY_UNIT_PROJECT, "x86_64"));
    }

    @Test
    void fakeRepositoryStatusListsTheFilesOfTheReviewedTypes() throws Exception {
        RepositoryManagerFake fake = new RepositoryManagerFake();
        // Only files with these endings are listed, as paths relative to the project folder,
        // including the generated header below generated/cpp.
        fake.setFileTypes(Set.of(".design", ".h"));
        List<File> status = fake.projectStatus(new File(workspace, "Pulser"));
        assertEquals(Set.of(new File("src/Pulser.design"), new File("src/Pulser/Common/PulserDefs.h"), new File("src/Pulser/RealTime/RTAction.h"),
                new File("src/Pulser/Server/SetAction.h"), new File("generated/cpp/Pulser/GeneratedCode/Device.h")), Set.copyOf(status));
    }
}
