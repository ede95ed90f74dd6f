/*
 * Implements the repository operations on Git, passing each repository action to GitUtils and
 * wrapping most failures in FesaException. Remote URLs are built by adding the project directory
 * name and ".git" to one of two bases. The base is chosen by ProjectType, and both bases are read
 * once at class load from the fesa.git.url system property. Sharing a project runs a fixed
 * sequence: init, user info, ignore settings, document synchronization, staging, one commit, then
 * a push to an existing remote or creation of a new one. The CredentialProvider must be set before
 * sharing, tagging or cloning, because those paths read it directly.
 */
package cern.fesa.control.repository;

import cern.fesa.control.release.RequiredReleaseFiles;
import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.synchronization.SynchronizerFactory;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps only two pieces of mutable state, the credential provider and the beans repository URL,
 * both null until their setters run; every Git query reads the project state anew from
 * projectRoot.
 */
public class LabRepositoryManager implements RepositoryManager{

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory
			.getLogger(LabRepositoryManager.class);

	/**
	 * Default .gitignore entries, newline-separated.
	 */
	private static final String IGNORE = "bin\nbuild\nprecompiled\ngenerated\nMakefile\nMakefile.dep\n.settings";

	/**
	 * String constant variable representing the SVN repository trunk location.
	 */
	private static final String TRUNK = "trunk/";
	
	/**
	 * String constant variable representing the SVN repository branches location.
	 */
	private static final String BRANCHES = "branches/";

	/**
	 * String constant variable representing the SVN repository tags location.
	 */
	private static final String TAGS = "tags/";
	
	/**
	 * The svn class
	 */
	private static final String CLASS = "/class";

	/**
	 * The deploy unit
	 */
	private static final String DEPLOY_UNIT = "/deploy-unit";
	
	/**
	 * The base location for classes on git repository server.
	 */
	private static final String GIT_REMOTE_BASE_CLASSES = System.getProperty("fesa.git.url", "https://git.repo.example/") + "fesa-classes/";
	
	/**
	 * The base location for deploy units on git repository server.
	 */
	private static final String GIT_REMOTE_BASE_DEPLOYUNITS = System.getProperty("fesa.git.url", "https://git.repo.example/") + "fesa-deploy-units/";

	/**
	 * Location used to store the URL of the central Repository.
	 */
	
	private String beansRepositoryUrl;

	/**
	 * Supplies user name, email and password for shareProject, createTag and the clone in
	 * checkout; it must be set through setCredentialProvider before those are called.
	 */
	private CredentialProvider credentialProvider;

	
	/**
	 * {@inheritDoc}
	 */
	public void setCredentialProvider(CredentialProvider credentialProvider) {
		this.credentialProvider = credentialProvider;		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public CredentialProvider getCredentialProvider() {
		return credentialProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean doesProjectExist(File projectRoot, String projectName, ProjectType projectType )
			throws FesaException {
		LOGGER.debug("Check whether project with name {} already exists in repository", projectName);
		try{
			String remoteRepositoryURL = ""; 
			// The base is picked by type, so a class project named Foo gets
			// GIT_REMOTE_BASE_CLASSES + "Foo.git" and a deploy unit named Foo gets the deploy-unit
			// base instead.
			if (projectType.equals(ProjectType.CLASS_PROJECT)) {
				remoteRepositoryURL = GIT_REMOTE_BASE_CLASSES + projectName + ".git";
			} else if (projectType.equals(ProjectType.DEPLOY_UNIT_PROJECT)) {
				remoteRepositoryURL = GIT_REMOTE_BASE_DEPLOYUNITS + projectName + ".git";				
			}			
			URIish remoteUrl = new URIish(remoteRepositoryURL);
			// Existence is judged by whether GitUtils accepts this URL as a valid remote as seen
			// from the local repository at projectRoot.
			if (GitUtils.isValidRemoteRepository(projectRoot, remoteUrl) ) {
				// project already shared
				LOGGER.info("Project {} already has a remote repository: {}", projectName, remoteRepositoryURL);
				return true;
			}
			LOGGER.info("Project {} does not have a remote repository: {}", projectName, remoteRepositoryURL);
			return false;
			
		}catch(Exception e){
			// Any failure, including a URI that cannot be parsed, is rethrown with the cause
			// attached.
			throw new FesaException("Could not check whether project with name " + projectName + " already exists in repository",e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean doesTagExist(File projectRoot, ProjectType projectType, Version version) throws FesaException {
		
		String projectName = projectRoot.getName();
		LOGGER.debug("Check whether project {} is already tagged for version {}", projectName, version);
	
		// Versions are kept as remote branches named by version.toString(), not as Git tags, and
		// failures here are not wrapped in FesaException.
		List<String> remoteBranches = GitUtils.listAllRemoteBranches(projectRoot);
		
		for (String branch : remoteBranches) {
			// Exact string match: for version 1.2.0 only a branch listed exactly as "1.2.0"
			// counts; an empty branch list gives false.
			if (branch.equals(version.toString())) {
				LOGGER.info("Remote branch {} for version {} exists.", branch, version.toString());
				return true;
			}			
		}
		return false;
	}

	
	/**
	 * {@inheritDoc}
	 */
	public boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException {
		// not implemented for git
		return false;
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	public String getProjectBranch(File projectRoot) throws FesaException {
		String branch = "";
		try {
			// Returns whatever GitUtils reports as the checked-out branch; any failure becomes a
			// FesaException.
			branch = GitUtils.getCurrentBranch(projectRoot);
		} catch(Exception e) {
			throw new FesaException("Could not get current branch name", e);
		}
		
		return branch;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void deleteTag(File projectRoot, ProjectType projectType, Version version, String message) throws FesaException {
		String projectName = projectRoot.getName();
		LOGGER.debug("Delete {} project tag with version {}", projectName, version);
		
		// Removes the branch named after the version, the same name doesTagExist looks for.
		GitUtils.deleteBranch(projectRoot, version.toString(), true);
	}


	/**
	 * Returns true only when the local git config holds a non-empty user and password, the local
	 * repository is valid, and the remote for the given type is valid; every other outcome returns
	 * false, and unexpected errors become FesaException.
	 */
	@Override
	public boolean isProjectWorkingCopy(File projectRoot, ProjectType type) throws FesaException {

		LOGGER.debug("Check whether {} is a working copy", projectRoot.getName());
		try{						
			String projectName = projectRoot.getName();
			
			String localGitRepoDir = GitUtils.getLocalGitDirectory(projectRoot);
			URIish localUrl = new URIish(localGitRepoDir);
			// Credentials come from the project's local git config, not from the
			// CredentialProvider.
			String user = GitUtils.getUserNameFromProjectGitConfig(projectRoot);
			String password = GitUtils.getPasswordFromProjectGitConfig(projectRoot);
			
			// Missing credentials end the check with false before any repository is inspected, and
			// the log shows the commands that store them locally.
			if (user == null || password == null || user.isEmpty() || password.isEmpty()) {

				LOGGER.error("Repository access credentials are not available.");
				LOGGER.error("If need be please add the credentials locally to the project:");
				LOGGER.error("cd /path/to/project/");
				LOGGER.error("git config --local user.name <login>");
				LOGGER.error("git config --local user.password <password>");
				LOGGER.error("Alternatively use the FESA Eclipse Plug-In's release procedure with configured preferences.");
				return false;		
			}

			String remoteRepositoryClassesURL = GIT_REMOTE_BASE_CLASSES + projectName + ".git"; 
			String remoteRepositoryDeployUnitsURL = GIT_REMOTE_BASE_DEPLOYUNITS + projectName + ".git"; 
			
			if (GitUtils.isValidLocalRepository(localUrl)) {
				LOGGER.info("Project " + projectName + " has a local git repository");
				
				// Types other than class or deploy unit fall through to false even when the local
				// repository is valid.
				if (type == ProjectType.CLASS_PROJECT) {
					if (GitUtils.isValidRemoteRepository(projectRoot, new URIish(remoteRepositoryClassesURL))) {
						LOGGER.info("Project " + projectName + " has a remote git repository");
						return true;

					} else {
						LOGGER.info("Project " + projectName + " does not have a remote git repository");
					}				

				} else if (type == ProjectType.DEPLOY_UNIT_PROJECT) {
					if (GitUtils.isValidRemoteRepository(projectRoot, new URIish(remoteRepositoryDeployUnitsURL))) {
						LOGGER.info("Project " + projectName + " has a remote git repository");
						return true;

					} else {
						LOGGER.info("Project " + projectName + " does not have a remote git repository");
					}				
				}
			} else {
				LOGGER.info("Project " + projectName + " does not have a local git repository");
			}			
			
		}catch(Exception e){
			throw new FesaException("Could not check whether " + projectRoot.getName() + " is a working copy",e);
		}
		return false;
	}


	@Override
	public List<File> projectStatus(File projectRoot) throws FesaException {
		LOGGER.debug("Check status for {}", projectRoot.getName());
		
		List<File> fileList = new ArrayList<File>();
		try {
			
			// Copies into a new ArrayList, so the caller gets its own mutable list.
			fileList.addAll(GitUtils.getStatus(projectRoot));
			return fileList;
			
		}catch(Exception e){
			throw new FesaException("Could not check status for " + projectRoot.getName(),e);
		}
	}


	/**
	 * The order matters: the document is synchronized before staging, and staging finishes before
	 * the single commit, so the first pushed commit holds the synchronized files.
	 */
	public void shareProject(File projectRoot, ProjectType projectType, boolean deep)
			throws FesaException {
				
		LOGGER.debug("Share project {} into repository", projectRoot.getName());
		
		try{				
			String projectName = projectRoot.getName();				
			
			// A null result is only left unlogged; the sharing steps go on either way.
			Repository r = GitUtils.initGitRepository(projectRoot);
			if(r != null) {
				LOGGER.info("Git repository initialized at {}.", r.getDirectory().getAbsolutePath());
			} 				
			
			// Name and email come from the credential provider, so it must already be set.
			GitUtils.setUserInfo(projectRoot, this.credentialProvider.getUserName(), this.credentialProvider.getEmail());
			GitUtils.getUserInfo(projectRoot);			


			String remoteRepositoryURL = ""; 
			if (projectType.equals(ProjectType.CLASS_PROJECT)) {
				remoteRepositoryURL = GIT_REMOTE_BASE_CLASSES + projectName + ".git";
			} else if (projectType.equals(ProjectType.DEPLOY_UNIT_PROJECT)) {
				remoteRepositoryURL = GIT_REMOTE_BASE_DEPLOYUNITS + projectName + ".git";				
			}			
			URIish remoteUrl = new URIish(remoteRepositoryURL);

			
			// get template .gitignore file and update it specificIgnore
			GitUtils.configureGitIgnoreSettings(projectRoot, projectName, projectType);			
						
					
			/* Synchronize the project before sharing it with the SCM */
			File designFile = null;
			// The document path is src/<name>.design for class projects and src/<name>.deploy for
			// deploy units, e.g. projectRoot/src/Foo.design for class project Foo.
			if (projectType == ProjectType.CLASS_PROJECT) {
				designFile = new File(projectRoot.getAbsolutePath()
						+ File.separator + "src" + File.separator
						+ projectName + ".design");

			} else if (projectType == ProjectType.DEPLOY_UNIT_PROJECT) {
				designFile = new File(projectRoot.getAbsolutePath()
						+ File.separator + "src" + File.separator
						+ projectName + ".deploy");
			}

			if (designFile != null) {
				FesaDocument fesaDocument = new FesaDocument(designFile);
				FesaEntity entity = fesaDocument.read();
				// The synchronizer is chosen by the FESA version stored in the document itself.
				Synchronizer synchronizer = SynchronizerFactory.getInstance()
						.getSynchronizer(entity.getFesaVersion());
				synchronizer.synchronize(fesaDocument);
			}
			
			/* Ensure needed files are tracked by git */
			List<File> untracked = GitUtils.getUntrackedFiles(projectRoot);
			// Untracked files are added by absolute path first; the adds below then use paths
			// relative to the project root.
			for (File file : untracked) {
				GitUtils.addFile(projectRoot, file.getAbsolutePath());
			}
			
			GitUtils.addFile(projectRoot, ".");
			GitUtils.addFile(projectRoot, "src" + File.separator + "."); 
			GitUtils.addFile(projectRoot, "src" + File.separator + projectName); 
			// Folder-specific ignore settings are applied after the src directories are staged and
			// before the release and project files are added.
			GitUtils.configureGitIgnoreSettingsFESAProjectFolders(projectRoot, projectName, projectType);
			
			GitUtils.addFile(projectRoot, RequiredReleaseFiles.MAKEFILE_SPECIFIC.getName());
			GitUtils.addFile(projectRoot, ".project");
			GitUtils.addFile(projectRoot, ".cproject");			
			GitUtils.addFile(projectRoot, ".gitignore");
			
			
			GitUtils.getStatus(projectRoot);
			
			// One commit holds everything staged above.
			GitUtils.commit(projectRoot,"Initial commit");
			GitUtils.getStatus(projectRoot);
			
			/* sharing */
			GitUtils.configureGitRemoteSettings(projectRoot, remoteRepositoryURL);			
			// The remote is configured first; if it already exists a plain push follows, otherwise
			// createRemoteAndPush also receives the project type and URL.
			if (GitUtils.isValidRemoteRepository(projectRoot, remoteUrl) ) {
				// project already shared
				LOGGER.info("Project already has a remote repository: {}", remoteRepositoryURL);
				GitUtils.pushToRemote(projectRoot, this.credentialProvider.getUserName(), this.credentialProvider.getPassword());				
			} else {
				GitUtils.createRemoteAndPush(projectRoot, projectType, remoteRepositoryURL, 
						this.credentialProvider.getUserName(), this.credentialProvider.getPassword());
			}			

		}catch(Exception e){
			throw new FesaException("Could not share project " + projectRoot.getName() + " into repository",e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void add(File projectRoot, File[] files) throws FesaException {
		LOGGER.debug("Add files {} to repository");
		
		try {
			for (File file : files) {				
				// Each path is made relative to projectRoot, e.g. root /w/Foo and file
				// /w/Foo/src/A.cpp give "src/A.cpp"; a file outside the root yields a path
				// starting with "../".
				GitUtils.addFile(projectRoot, projectRoot.getAbsoluteFile().toPath().relativize(file.getAbsoluteFile().toPath()).toString());
			}
		} catch(Exception e){
			throw new FesaException("Could not add files to repository",e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isIgnoreConfigured(File projectRoot) throws FesaException {
		// True only if every IGNORE entry appears as an exact whole line; "bin/" or " bin" does
		// not satisfy "bin", and a missing .gitignore gives false.
		try {
		
			File gitIgnoreFile = new File (projectRoot.getAbsolutePath() + File.separator + ".gitignore");
			
			if (!gitIgnoreFile.exists()) {
				return false;

			} else {
				List<String> list = new ArrayList<String>();
				
				Scanner input = new Scanner(gitIgnoreFile);
				while ( input.hasNextLine() ) {
					
					final String line = input.nextLine();
					
					LOGGER.trace("read from .gitignore: " + line);
					list.add(line);
				}
			
				input.close();
			
				String[] ignoreList = IGNORE.split("\n");
			
				for (String token : ignoreList) {
					if (!list.contains(token)) {
						return false;
					}
				}
				return true;	
			}			
		} catch(Exception e){
			throw new FesaException("Could not get ignore settings for " + projectRoot.getName(),e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void configureIgnore(File projectRoot) throws FesaException {
		try {
			
			String gitIgnoreFileName = projectRoot.getAbsolutePath() + File.separator + ".gitignore";
			
			File gitIgnoreFile = new File (gitIgnoreFileName);
			
			// A new empty file is created first and GitUtils.configureIgnore then fills it; an
			// existing file is only appended to, never rewritten.
			if (!gitIgnoreFile.exists()) {				
				gitIgnoreFile.createNewFile();
				GitUtils.configureIgnore(projectRoot);			
			} else {
				
				try {
					File file = new File(gitIgnoreFileName);
					FileReader fr = new FileReader(file);
					BufferedReader br = new BufferedReader(fr);
					
					StringBuffer sb = new StringBuffer();
					Set<String> contents = new HashSet<String>();
					String line;
					while((line = br.readLine()) != null) {
						sb.append(line);
						sb.append("\n");
						contents.add(line);
					}
					fr.close();
					
					// Only entries absent as exact lines are collected, so running this twice adds
					// nothing the second time.
					String[] ignored = IGNORE.split("\n");
					
					Set<String> toAdd = new HashSet<String>();
					for (String i : ignored) {
						if(!contents.contains(i)) {
							toAdd.add(i);
						}
					}
					if(toAdd.size() > 0) {
						// Append mode keeps existing lines; each entry is preceded by a newline so
						// it never joins a last line that lacks one, e.g. a file ending "bin"
						// gains "\nbuild". The order follows HashSet iteration, not IGNORE order.
						FileWriter fileWriter = new FileWriter(gitIgnoreFileName, true);
						BufferedWriter bw = new BufferedWriter(fileWriter);
						
						for (String s : toAdd) {
							bw.write("\n");
							bw.write(s);
						}
					
						bw.close();
					}
					
				} catch(IOException e) {
					// Read or write errors here are logged and not rethrown, so the caller sees a
					// normal return.
					LOGGER.error(e.getMessage());		
				}			
			}
		} catch(Exception e){
			throw new FesaException("Could not get ignore settings for " + projectRoot.getName(),e);
		}	
	}

	public void connect() throws FesaException {}
	
	public void checkCredential(File projectRoot, String userName, String password) throws FesaException {

		LOGGER.debug("Check credentials for user {}", userName);
		
		String remoteRepositoryURL = GitUtils.getRemoteRepositoryURL(projectRoot);
		// The result reaches only the log; invalid credentials neither throw nor change state.
		if(GitUtils.checkCredentials(projectRoot, remoteRepositoryURL, userName, password)){
			LOGGER.info("Credentials for user {} are valid.", userName);			
		}else{
			LOGGER.info("Credentials for user {} are invalid.", userName);
		}
		
	}

	public void resetConnection() {
		LOGGER.debug("Reset connection to repository");
	}

	public String getProjectsRepositoryLocation(File projectRoot, ProjectType type) throws FesaException {

		try {
			// The type argument is not used; the location is the remote URL configured in the
			// project.
			return GitUtils.getRemoteRepositoryURL(projectRoot);
			
		} catch(Exception e) {
			throw new FesaException("Could not create repository location", e);
		}
	}

	public void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException {
		// The ignore string argument is dropped; the fixed IGNORE entries are applied instead.
		configureIgnore(projectRoot);
	}

	public String getDefaultIgnoreSettings() {

		return IGNORE;
	}


	public boolean isUserAuthenticated(File projectRoot, String projectName) {

		// The project name argument is not used; GitUtils decides from the project alone.
		return GitUtils.checkCredentials(projectRoot);
	}

	public String getBeansRepositoryLocation() {

		// Null until setBeansRepositoryUrl has been called.
		return this.beansRepositoryUrl;
	}

	public void setBeansRepositoryUrl(String beansRepositoryUrl) {
		this.beansRepositoryUrl = beansRepositoryUrl;
	}

	public boolean doesProjectExist(File projectRoot, String url) throws FesaException {
		
		LOGGER.debug("Check whether URL {} exists in repository", url);
		try{
			
			String remoteRepositoryURL = GitUtils.getRemoteRepositoryURL(projectRoot);
			// Plain string equality with the configured remote, with no normalization, so a
			// trailing slash or a missing ".git" gives false.
			if (!url.equals(remoteRepositoryURL)) {
				return false;
			}
			return true;
			
		}catch(Exception e){
			throw new FesaException("Could not check if URL " +  url + " exists in repository", e);
		}
		
	}

	public void checkout(File projectRoot, String url, File destination) throws FesaException {
		
		try{
			// File.equals compares the path as given, so a relative and an absolute form of the
			// same directory are unequal and lead to a clone into destination.
			if (destination.equals(projectRoot)) {
				GitUtils.checkout(projectRoot);
			} else {
				GitUtils.clone(destination, url, credentialProvider.getUserName(), credentialProvider.getPassword());
			}
		}catch(Exception e){
			throw new FesaException("Could not checkout URL " + url + " to destination " + destination.getAbsolutePath(), e);
		}
		
	}

	public void commit(File projectRoot, File path, String commitMessage, boolean recursive) throws FesaException {
		
		try{
			// The path and recursive arguments do not narrow the commit; the path only appears in
			// the error message.
			GitUtils.commit(projectRoot, commitMessage);
		}catch(Exception e){
			throw new FesaException("Could not commit " + path.getAbsolutePath(), e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void addSingleDirectory(File projectRoot, File directory) throws FesaException {
		LOGGER.debug("Add directory {} in repository", directory);
		
		// Computed outside the try, so a relativize failure propagates unwrapped; the trailing
		// separator marks the argument as a directory.
		String directoryName = projectRoot.getAbsoluteFile().toPath().relativize(directory.getAbsoluteFile().toPath()).toString();
		
		try {			
			GitUtils.addFile(projectRoot, directoryName + File.separator);			
		}catch(Exception e){
			throw new FesaException("Could not add directory " + directoryName + " into repository",e);
		}
	}


	public void configureSpecificIgnore(File projectRoot) throws FesaException {
	}

	public List<File> getMissingFiles(File projectRoot) throws FesaException {
		LOGGER.debug("Get missing files for {}", projectRoot.getName());
		
		List<File> fileList = new ArrayList<File>();
		try {
			
			// The empty list is replaced by GitUtils' result, and each missing file is logged
			// before it is returned.
			fileList = GitUtils.getMissingFiles(projectRoot);
			LOGGER.info("Missing files:");
			for (File file : fileList) {
				LOGGER.info(file.getAbsolutePath());
			}
			
			return fileList;
			
		}catch(Exception e){
			throw new FesaException("Could not check status for " + projectRoot.getName(), e);
		}
	}


	public void delete(File projectRoot, File repositoryFile) throws FesaException {
		try {
			
			// The file is handed to GitUtils.removeFile as a path relative to the project root, as
			// in add.
			GitUtils.removeFile(projectRoot, projectRoot.getAbsoluteFile().toPath().relativize(repositoryFile.getAbsoluteFile().toPath()).toString());
			
		} catch(Exception e) {
			throw new FesaException("Error deleting file " + repositoryFile, e);
		}
		
	}


	/**
	 * The tag is created locally and then a push runs with the provider's credentials; a failure
	 * in either step becomes a FesaException naming the tag.
	 */
	@Override
	public void createTag(File projectRoot, ProjectType projectType, String tagName) throws FesaException {
		LOGGER.debug("Create tag {} in {}", tagName, projectRoot.getName());
		
		try {
			GitUtils.createTag(projectRoot, tagName);	
			GitUtils.pushToRemote(projectRoot, this.credentialProvider.getUserName(), this.credentialProvider.getPassword());
			
		} catch(Exception e) {
			throw new FesaException("Error creating tag " + tagName, e);
		}
	}


}
