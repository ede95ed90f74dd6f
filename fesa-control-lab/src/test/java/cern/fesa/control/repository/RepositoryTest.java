/*
 * Checks LabRepositoryManager and GitUtils against the git server that TestSite starts, whose base
 * URL is read from the fesa.git.url property. One manager with fixed credentials is built once and
 * shared by all tests. Each test creates a class project with a run-unique name in its own temp
 * folder and shares it when the case needs a remote. Results are checked through JGit directly, by
 * cloning, listing remote refs or walking commit trees, rather than through the manager under
 * test. The cases cover sharing, working-copy detection, status, ignore settings,
 * add/delete/commit/checkout, tags, credentials and branches.
 */
package cern.fesa.control.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cern.fesa.control.TestSite;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RepositoryTest {

    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * Base-36 nanoTime plus COUNT keeps remote repository names apart, since the server keeps
     * repositories from earlier runs.
     */
    private static final String RUN = Long.toString(System.nanoTime(), 36);

    /**
     * Built once after the site starts, because the server must be up before any manager call.
     */
    static LabRepositoryManager manager;

    @TempDir
    Path dir;

    @BeforeAll
    static void startSite() throws Exception {
        TestSite.start();
        manager = new LabRepositoryManager();
        manager.setCredentialProvider(new CredentialProvider("alice", "secret", "alice@example.org"));
    }

    /** A class project of its own name, not shared yet. */
    File classProject() throws Exception {
        // Only the class project is used, so the FEC name can stay fixed.
        String name = "Pulser" + RUN + COUNT.incrementAndGet();
        return TestSite.workspace(dir.toFile(), name, "fec01").classProject();
    }

    File sharedProject() throws Exception {
        File project = classProject();
        manager.shareProject(project, ProjectType.CLASS_PROJECT, true);
        return project;
    }

    static String remote(File project, ProjectType type) {
        // Mirrors the layout the manager is expected to use: base URL, then fesa-classes/ for
        // class projects or fesa-deploy-units/ for any other type, then the folder name and .git.
        return System.getProperty("fesa.git.url") + (type == ProjectType.CLASS_PROJECT ? "fesa-classes/" : "fesa-deploy-units/") + project.getName() + ".git";
    }

    File cloneOf(String url) throws Exception {
        File clone = Files.createTempDirectory(dir, "clone").toFile();
        // Only the clone's folder is kept; the Git handle is closed at once.
        Git.cloneRepository().setURI(url).setDirectory(clone).call().close();
        return clone;
    }

    static List<String> remoteRefs(String url) throws Exception {
        // No filter is set, so heads and tags are both listed by full ref name.
        return Git.lsRemoteRepository().setRemote(url).call().stream().map(Ref::getName).collect(Collectors.toList());
    }

    @Test
    void sharesAClassProject() throws Exception {
        File project = classProject();
        String name = project.getName();
        assertFalse(manager.doesProjectExist(project, name, ProjectType.CLASS_PROJECT));
        // CRLF lines test that merging the default ignore settings keeps local, adds *.zip and
        // leaves a single bin entry.
        Files.writeString(project.toPath().resolve(".gitignore"), "bin\r\nlocal\r\n");
        manager.shareProject(project, ProjectType.CLASS_PROJECT, true);
        assertTrue(manager.doesProjectExist(project, name, ProjectType.CLASS_PROJECT));
        File clone = cloneOf(remote(project, ProjectType.CLASS_PROJECT));
        // The first commit holds the design, build and IDE files, plus .gitkeep files so empty
        // source folders survive; Makefile and generated are left out.
        for (String file : new String[] { "src/" + name + ".design", "Makefile.specific", ".project", ".cproject", ".gitignore",
                "src/" + name + "/Common/.gitkeep", "src/" + name + "/RealTime/UserCode/.gitkeep", "src/" + name + "/Server/UserCode/.gitkeep" }) {
            assertTrue(new File(clone, file).exists(), file);
        }
        assertFalse(new File(clone, "Makefile").exists());
        assertFalse(new File(clone, "generated").exists());
        assertEquals("Initial commit", Git.open(clone).log().call().iterator().next().getFullMessage());
        assertTrue(manager.isIgnoreConfigured(project));
        List<String> ignored = Files.readAllLines(project.toPath().resolve(".gitignore"));
        assertTrue(ignored.contains("local") && ignored.contains("*.zip"), ignored.toString());
        assertEquals(1, ignored.stream().filter("bin"::equals).count());
    }

    @Test
    void sharesADeployUnitProject() throws Exception {
        // A fixed name makes the expected paths literal: PulserDU.deploy and the fec01 instance.
        File project = TestSite.workspace(dir.toFile(), "Pulser", "fec01").deployUnitProject();
        manager.shareProject(project, ProjectType.DEPLOY_UNIT_PROJECT, true);
        File clone = cloneOf(remote(project, ProjectType.DEPLOY_UNIT_PROJECT));
        assertTrue(new File(clone, "src/PulserDU.deploy").exists());
        assertTrue(new File(clone, "src/test/fec01/DeviceData_PulserDU.instance").exists());
        // The start script beside the instance is not committed.
        assertFalse(new File(clone, "src/test/fec01/startManually_PulserDU_M.sh").exists());
    }

    @Test
    void knowsWorkingCopiesAndTheirLocation() throws Exception {
        File unshared = classProject();
        // A repository with no remote is not a working copy.
        GitUtils.initGitRepository(unshared);
        assertFalse(manager.isProjectWorkingCopy(unshared, ProjectType.CLASS_PROJECT));
        File project = sharedProject();
        StoredConfig config = GitUtils.getRepository(project.getPath()).getConfig();
        // An empty password entry in the git config makes the project count as no working copy;
        // once the entry is removed, it counts again.
        config.setString("user", null, "password", "");
        config.save();
        assertFalse(manager.isProjectWorkingCopy(project, ProjectType.CLASS_PROJECT), "no password in the git config");
        config.unset("user", null, "password");
        config.save();
        assertTrue(manager.isProjectWorkingCopy(project, ProjectType.CLASS_PROJECT));
        // The remote location must match the type, so the class project is not a deploy-unit
        // working copy.
        assertFalse(manager.isProjectWorkingCopy(project, ProjectType.DEPLOY_UNIT_PROJECT));
        String url = remote(project, ProjectType.CLASS_PROJECT);
        assertEquals(url, manager.getProjectsRepositoryLocation(project, ProjectType.CLASS_PROJECT));
        assertTrue(manager.doesProjectExist(project, url));
        // A URL that differs by one character is not matched.
        assertFalse(manager.doesProjectExist(project, url + "x"));
        assertEquals("master", manager.getProjectBranch(project));
    }

    @Test
    void reportsStatusAndMissingFiles() throws Exception {
        File project = sharedProject();
        // Right after sharing, nothing is reported.
        assertEquals(List.of(), manager.projectStatus(project));
        Files.writeString(project.toPath().resolve("notes.txt"), "new");
        Files.writeString(project.toPath().resolve("Makefile.specific"), "changed");
        // getMissingFiles lists only the untracked file, while projectStatus lists untracked and
        // modified files alike, with absolute paths.
        assertEquals(List.of(new File(project, "notes.txt")), manager.getMissingFiles(project));
        List<File> status = manager.projectStatus(project);
        assertTrue(status.contains(new File(project.getAbsolutePath(), "notes.txt")) && status.contains(new File(project.getAbsolutePath(), "Makefile.specific")), status.toString());
    }

    @Test
    void configuresTheIgnoreSettings() throws Exception {
        File project = classProject();
        // A fresh project has no ignore file with the defaults, which include *.zip.
        assertFalse(manager.isIgnoreConfigured(project));
        manager.configureIgnore(project);
        assertTrue(manager.isIgnoreConfigured(project));
        assertTrue(Files.readString(project.toPath().resolve(".gitignore")).contains("*.zip"));
        Files.writeString(project.toPath().resolve(".gitignore"), "bin\nlocal\n");
        assertFalse(manager.isIgnoreConfigured(project));
        // After the file is rewritten by hand, configuring again restores every default line and
        // keeps local and a single bin.
        manager.configureIgnore(project, "ignored");
        List<String> lines = Files.readAllLines(project.toPath().resolve(".gitignore"));
        assertTrue(lines.containsAll(List.of(manager.getDefaultIgnoreSettings().split("\n"))) && lines.contains("local"), lines.toString());
        assertEquals(1, lines.stream().filter("bin"::equals).count());
    }

    @Test
    void addsDeletesCommitsAndChecksOut() throws Exception {
        File project = sharedProject();
        String sources = "src/" + project.getName() + "/";
        Files.writeString(project.toPath().resolve(sources + "Server/TriggerAction.h"), "new");
        Files.createDirectories(project.toPath().resolve(sources + "docs"));
        Files.writeString(project.toPath().resolve(sources + "docs/manual.txt"), "manual");
        // The file is added directly, the docs folder with its contents and the header is deleted;
        // only additions come back from getAddedFiles, sorted for a stable comparison.
        manager.add(project, new File[] { new File(project, sources + "Server/TriggerAction.h") });
        manager.addSingleDirectory(project, new File(project, sources + "docs"));
        manager.delete(project, new File(project, sources + "Common/PulserDefs.h"));
        assertEquals(List.of(new File(project.getAbsolutePath(), sources + "Server/TriggerAction.h"), new File(project.getAbsolutePath(), sources + "docs/manual.txt")),
                GitUtils.getAddedFiles(project).stream().sorted().collect(Collectors.toList()));
        // After the commit the status is empty, and the commit tree holds both added files but not
        // the deleted header.
        manager.commit(project, project, "Add the trigger action", true);
        assertEquals(List.of(), manager.projectStatus(project));
        try (Git git = Git.open(project)) {
            RevCommit commit = git.log().call().iterator().next();
            assertEquals("Add the trigger action", commit.getFullMessage());
            assertNotNull(TreeWalk.forPath(git.getRepository(), sources + "Server/TriggerAction.h", commit.getTree()));
            assertNotNull(TreeWalk.forPath(git.getRepository(), sources + "docs/manual.txt", commit.getTree()));
            assertNull(TreeWalk.forPath(git.getRepository(), sources + "Common/PulserDefs.h", commit.getTree()));
        }
        // Checking out into the project itself keeps it on master and leaves no anewBranch ref
        // behind.
        manager.checkout(project, remote(project, ProjectType.CLASS_PROJECT), project);
        assertEquals("master", manager.getProjectBranch(project));
        try (Git git = Git.open(project)) {
            assertNull(git.getRepository().findRef("refs/heads/anewBranch"));
        }
        File copy = new File(dir.toFile(), "copy");
        // Checking out into a new folder yields a full copy of the remote.
        manager.checkout(project, remote(project, ProjectType.CLASS_PROJECT), copy);
        assertTrue(new File(copy, "src/" + project.getName() + ".design").exists());
    }

    @Test
    void createsChecksAndDeletesTags() throws Exception {
        File project = sharedProject();
        String url = remote(project, ProjectType.CLASS_PROJECT);
        // createTag pushes the tag, as the remote refs show.
        manager.createTag(project, ProjectType.CLASS_PROJECT, "1.2.0");
        assertTrue(remoteRefs(url).contains("refs/tags/1.2.0"), remoteRefs(url).toString());
        Version version = new Version(1, 2, 0);
        // The pushed tag alone does not count: doesTagExist matches a remote branch named exactly
        // after the version, so 11.2.0 is not taken for 1.2.0, but a 1.2.0 branch is.
        assertFalse(manager.doesTagExist(project, ProjectType.CLASS_PROJECT, version));
        GitUtils.createBranch(project, "11.2.0");
        GitUtils.pushToRemote(project, "alice", "secret");
        assertFalse(manager.doesTagExist(project, ProjectType.CLASS_PROJECT, version), "only a longer version");
        GitUtils.createBranch(project, "1.2.0");
        GitUtils.pushToRemote(project, "alice", "secret");
        assertTrue(manager.doesTagExist(project, ProjectType.CLASS_PROJECT, version));
        // deleteTag removes the 1.2.0 branch and leaves 11.2.0 and master on the remote.
        manager.deleteTag(project, ProjectType.CLASS_PROJECT, version, "7.4.0");
        assertFalse(manager.doesTagExist(project, ProjectType.CLASS_PROJECT, version));
        assertEquals(List.of("11.2.0", "master"), GitUtils.listAllRemoteBranches(project));
    }

    @Test
    void checksCredentialsAgainstTheRemote() throws Exception {
        File project = sharedProject();
        String url = remote(project, ProjectType.CLASS_PROJECT);
        assertTrue(GitUtils.checkCredentials(project, url, "alice", "secret"));
        // A second check with the same arguments must still pass; a repository that does not exist
        // fails.
        assertTrue(GitUtils.checkCredentials(project, url, "alice", "secret"), "a second check");
        assertFalse(GitUtils.checkCredentials(project, url + "-missing", "alice", "secret"));
        assertTrue(manager.isUserAuthenticated(project, project.getName()));
        assertTrue(manager.isUserAuthenticated(project, project.getName()));
    }

    @Test
    void gitUtilsWorkOnASharedProject() throws Exception {
        File project = sharedProject();
        String url = remote(project, ProjectType.CLASS_PROJECT);
        File other = new File(dir.toFile(), "other/" + project.getName());
        // A second clone stands in for another user, which makes the later pull testable.
        GitUtils.clone(other, url, "alice", "secret");
        assertTrue(new File(other, ".git").isDirectory());
        assertTrue(new File(other, "src/" + project.getName() + ".design").exists());
        // The user name and email come from the credential provider, and the URL is the remote set
        // when sharing.
        assertEquals(Map.of("name", "alice", "email", "alice@example.org", "url", url), GitUtils.getUserInfo(project));
        Files.writeString(other.toPath().resolve("notes.txt"), "from bob");
        assertTrue(GitUtils.getChanges(other).contains("notes.txt"));
        GitUtils.commitAll(other, "Bob's notes");
        // commitAll leaves no changes behind.
        assertEquals(Set.of(), GitUtils.getChanges(other));
        try (Git git = Git.open(other)) {
            assertEquals("Bob's notes", git.log().call().iterator().next().getFullMessage());
        }
        // The push from the clone uses a different user name, and the update pulls it, so both
        // copies end on the same commit.
        GitUtils.pushToRemote(other, "bob", "secret");
        GitUtils.update(project, "alice", "secret");
        assertEquals("from bob", Files.readString(project.toPath().resolve("notes.txt")));
        assertEquals(GitUtils.getLastCommitID(other), GitUtils.getLastCommitID(project));

        GitUtils.createBranch(project, "feature");
        GitUtils.pushToRemote(project, "alice", "secret");
        assertEquals(List.of("feature", "master"), GitUtils.listAllRemoteBranches(project));
        GitUtils.switchToBranch(project, "feature");
        assertEquals("feature", GitUtils.getCurrentBranch(project));
        // The branch currently checked out is not deleted from the remote; after switching to
        // master, the same call removes it.
        GitUtils.deleteBranch(project, "feature", true);
        assertEquals(List.of("feature", "master"), GitUtils.listAllRemoteBranches(project), "the current branch is kept");
        assertEquals("master", GitUtils.switchToMasterBranch(project));
        GitUtils.deleteBranch(project, "feature", true);
        assertEquals(List.of("master"), GitUtils.listAllRemoteBranches(project));

        File fresh = classProject();
        // A freshly initialised repository takes the remote URL and reports it back unchanged.
        GitUtils.initGitRepository(fresh);
        GitUtils.setRemoteRepositoryURL(fresh, url);
        assertEquals(url, GitUtils.getRemoteRepositoryURL(fresh));
    }

    @Test
    void sharingAProjectWithoutItsDesignFails() throws Exception {
        File project = classProject();
        // Without its design file the project cannot be shared.
        new File(project, "src/" + project.getName() + ".design").delete();
        assertThrows(FesaException.class, () -> manager.shareProject(project, ProjectType.CLASS_PROJECT, true));
    }

}
