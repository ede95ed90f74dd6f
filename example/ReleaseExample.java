/*
 * Releases one class project from the command line. It reads src/<folder name>.design under the
 * folder given as the first argument, shares the project to the repository, exports the design to
 * the development database for x86_64 and then releases it, printing a line after each step. One
 * CredentialProvider, built from the system user name, serves both the repository and database
 * managers. Those same two managers, with build, synchronizer, navigator, resource and environment
 * settings, are handed to the release manager before release runs. The password is saved into the
 * project's git configuration before the steps start and removed in the finally block.
 */
import cern.fesa.control.build.BuildManager;
import cern.fesa.control.database.LabDataBaseManager;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.release.LabReleaseManager;
import cern.fesa.control.release.ReleaseEnvironment;
import cern.fesa.control.repository.GitUtils;
import cern.fesa.control.repository.LabRepositoryManager;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.type.ProjectType;

import java.io.File;

import org.eclipse.jgit.lib.StoredConfig;

/**
 * Shares, exports and releases the class project whose path is given, wired as the FESA plug-in wires the managers.
 */
public class ReleaseExample {

    public static void main(String[] args) throws Exception {
        // With no argument this throws ArrayIndexOutOfBoundsException. The folder's own name also
        // names the design file, so /w/Foo reads /w/Foo/src/Foo.design.
        File project = new File(args[0]).getAbsoluteFile();
        FesaDocument design = new FesaDocument(new File(project, "src/" + project.getName() + ".design"));
        FesaEntity entity = design.read();
        // The user name comes from the JVM's user.name property, and the email is that same name
        // with a fixed domain appended.
        CredentialProvider credentials = new CredentialProvider(System.getProperty("user.name"), "secret", System.getProperty("user.name") + "@example.org");

        // the release's repository check reads the password from the project's git configuration: kept there for this run only
        StoredConfig config = GitUtils.initGitRepository(project).getConfig();
        // getPassword throws FesaException when the provider holds no password, so nothing is
        // written in that case.
        config.setString("user", null, "password", credentials.getPassword());
        config.save();
        try {
            LabRepositoryManager repository = new LabRepositoryManager();
            repository.setCredentialProvider(credentials);
            repository.shareProject(project, ProjectType.CLASS_PROJECT, true);
            System.out.println("Shared " + entity.getName() + " to " + repository.getProjectsRepositoryLocation(project, ProjectType.CLASS_PROJECT));

            LabDataBaseManager database = new LabDataBaseManager();
            database.setCredentialProvider(credentials);
            database.setReleaseDatabase("DEV_GSI");
            database.export(design, "x86_64");
            System.out.println("Exported " + entity.getName() + " " + entity.getVersion() + " to the development database");

            LabReleaseManager release = new LabReleaseManager();
            release.setRepositoryManager(repository);
            release.setDataBaseManager(database);
            release.setBuildManager(new BuildManager());
            // The synchronizer is chosen by the design's framework version, read from
            // information/fesa-version; a missing or malformed value throws here, before the
            // release starts.
            release.setDefaultSynchronizer(SynchronizerFactory.getInstance().getSynchronizer(entity.getFesaVersion()));
            release.setFexManager(new NavigatorManager());
            release.setResourceLocator(new ResourceLocator(new File("/opt/fesa")));
            release.setCurrentReleaseEnvironment(new ReleaseEnvironment("Development"));
            release.release(design, "x86_64", "", "", false, false, "", false);
            System.out.println("Released " + entity.getName() + " " + entity.getVersion() + " to /common/export/fesa/fesa-equipment/" + entity.getName() + "/" + entity.getVersion());
        } finally {
            // The file is re-read before the entry is unset, so the save keeps whatever the steps
            // wrote to the configuration meanwhile and drops only the password.
            config.load();
            config.unset("user", null, "password");
            config.save();
        }
    }
}
