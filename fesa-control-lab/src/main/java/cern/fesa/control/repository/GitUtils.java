/*
 * Wraps JGit and the Apache HTTP client in static helpers that manage version control for a
 * project folder. They cover initialising and configuring a local repository, staging, committing,
 * branching and tagging, and reading status. They also reach the remote through clone, pull, push,
 * ls-remote and an HTTP request that creates the remote repository. Nearly every method reopens
 * the repository from the project root through getRepository, so nothing is kept between calls.
 * Most methods catch and log failures instead of throwing them, and fall back to null, empty or
 * default results. createRemoteAndPush pushes to the configured origin, so
 * configureGitRemoteSettings or setRemoteRepositoryURL must run before it.
 */
package cern.fesa.control.repository;

import cern.fesa.model.type.ProjectType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, and the only fields are constants and endpoint strings, so there is no
 * instance state.
 */
public class GitUtils {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(LabRepositoryManager.class);
	/**
	 * Newline-separated .gitignore entries. Split on "\n" they give nine tokens, from bin through
	 * *.zip. The trailing newline adds no empty token, because String.split drops trailing empty
	 * strings. Both ignore-configuring methods append whichever of these lines the file lacks.
	 */
	public static final String IGNORE = "bin"
			+ "\n"
			+ "build"
			+ "\n"
			+ "precompiled"
			+ "\n"
			+ "generated"
			+ "\n"
			+ "Makefile"
			+ "\n"
			+ "Makefile.dep"
			+ "\n"
			+ ".settings" + "\n" + "*.sh" + "\n" + "*.zip" + "\n";

	/**
	 * Section and key names in git config. Together with the subsection "origin" they address
	 * remote.origin.url.
	 */
	private static final String REMOTE = "remote";
	private static final String URL = "url";

	/**
	 * Passed to LsRemoteCommand.setUploadPack in isValidRemoteRepository.
	 */
	private static final String INFO_REFS_PATH = "info/refs";

	/**
	 * Repository-creation endpoint for class projects. It is the system property fesa.git.api.url
	 * with the organisation path appended directly, so the base must end in a slash: a base of
	 * "B/" gives "B/org/fesa-classes/repos". The property is read once, when the class is
	 * initialised.
	 */
	private static String PUSH_TO_GITTEA_REST_URL_CLASSES = System.getProperty("fesa.git.api.url", "https://git.example/api/v1/") + "org/fesa-classes/repos";
	/**
	 * Built the same way for deploy-unit projects, under org/fesa-deploy-units/repos.
	 */
	private static String PUSH_TO_GITTEA_REST_URL_DEPLOYUNITS = System.getProperty("fesa.git.api.url", "https://git.example/api/v1/") + "org/fesa-deploy-units/repos";

	/**
	 * @param projectRoot
	 * @return
	 */
	public static String getLocalGitDirectory(File projectRoot) {
		// Builds the path only; nothing checks that the folder exists. A root at /work/Foo gives
		// /work/Foo/.git where the separator is /.
		return projectRoot.getAbsolutePath() + File.separator + ".git";
	}

	/**
	 * 
	 * @param workingDirectory
	 * @return
	 */
	public static Repository getRepository(String workingDirectory) {
		// Stays null when building fails. The exception message is only logged, so callers receive
		// null.
		Repository repository = null;
		try {
			File gitFile = new File(workingDirectory + File.separator + ".git");
			FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
			// The git directory is set explicitly to <workingDirectory>/.git.
			repository = repositoryBuilder.setGitDir(gitFile).readEnvironment()
					.findGitDir().build();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return repository;
	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static Git getGitRepository(File projectRoot) {
		// Wraps the repository from getRepository in a Git facade; the caller owns it and must
		// close it to release the repository.
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		return git;
	}

	/**
	 * Get user name from git configuration (global, system, local)
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String getUserNameFromProjectGitConfig(File projectRoot) {
		String name = null;
		try {
			LOGGER.debug("Get user name from git configuration");
			Repository repository = GitUtils.getRepository(projectRoot
					.getAbsolutePath());
			Config config = repository.getConfig();
			// Reads user.name, which has no subsection, from the repository's config. The email
			// and origin lookups below only feed log messages. The result is null when the key is
			// absent or when the repository could not be opened, since the resulting exception is
			// caught.
			name = config.getString("user", null, "name");
			String email = config.getString("user", null, "email");
			if (name != null && email != null) {
				LOGGER.info("User identity is " + name + " <" + email + ">");
			} else {
				LOGGER.info("User identity {} is unknown.", name);
			}

			String url = config.getString(REMOTE, "origin", URL);

			if (url != null) {
				LOGGER.info("Origin comes from " + url);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return name;
	}

	/**
	 * Get user password from git configuration (global, system, local)
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String getPasswordFromProjectGitConfig(File projectRoot) {
		String pw = null;
		try {
			LOGGER.debug("Get password from git configuration");
			Repository repository = GitUtils.getRepository(projectRoot
					.getAbsolutePath());
			Config config = repository.getConfig();
			String name = config.getString("user", null, "name");
			// Reads a user.password key from the same section. isValidRemoteRepository and
			// checkCredentials(File) pair this value with user.name; it is null when the key is
			// unset.
			pw = config.getString("user", null, "password");
			if (name != null && pw != null) {
				LOGGER.info("User identity is " + name + " available");
			} else {
				LOGGER.info("User identity {} is unknown.", name);
			}

			String url = config.getString(REMOTE, "origin", URL);

			if (url != null) {
				LOGGER.info("Origin comes from " + url);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return pw;
	}

	/**
	 * Get user email from git configuration (global, system, local)
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String getEmailFromProjectGitConfig(File projectRoot) {
		String email = null;
		try {
			LOGGER.debug("Get email adress from git configuration");
			Repository repository = GitUtils.getRepository(projectRoot
					.getAbsolutePath());
			Config config = repository.getConfig();
			// Only user.email is returned; the origin lookup below is for logging.
			email = config.getString("user", null, "email");
			if (email == null) {
				LOGGER.info("User identity is unknown.");
			} else {
				LOGGER.info("Email adress is <" + email + ">");
			}

			String url = config.getString(REMOTE, "origin", URL);

			if (url != null) {
				LOGGER.info("Origin comes from " + url);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return email;
	}

	/**
	 * Get origin URL from git configuration (global, system, local)
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String getOriginFromProjectGitConfig(File projectRoot) {
		String url = null;
		try {
			LOGGER.debug("Get remote repository URL from configuration");
			Repository repository = GitUtils.getRepository(projectRoot
					.getAbsolutePath());
			Config config = repository.getConfig();
			// Null when no origin remote is configured.
			url = config.getString(REMOTE, "origin", URL);

			if (url != null) {
				LOGGER.info("Origin comes from " + url);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return url;
	}

	/**
	 * 
	 * @param projectRoot
	 * @param message
	 */
	public static void commit(File projectRoot, String message) {
		try {
			LOGGER.debug("Commit all staged files with commit message: {}",
					message);
			
			// Commits only what is already staged. The author name and email come from user.name
			// and user.email, and each of those lookups reopens the repository.
			Repository repository = GitUtils.getRepository(projectRoot
					.getAbsolutePath());
			Git git = new Git(repository);

			RepositoryState state = repository.getRepositoryState();
			LOGGER.debug("STATE: " + state.name());

			// canCommit is false in states such as an unresolved merge. In that case nothing is
			// committed and only a log line is written.
			if (state.canCommit()) {
				git.commit()
						.setAuthor(
								getUserNameFromProjectGitConfig(projectRoot),
								getEmailFromProjectGitConfig(projectRoot))
						.setMessage(message).call();
			} else {
				LOGGER.info("Repository state not safe for commit.");
			}
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @param message
	 */
	public static void commitAll(File projectRoot, String message) {
		try {
			LOGGER.debug("Add all and commit with commit message: {}", message);
			
			Repository repository = GitUtils.getRepository(projectRoot
					.getAbsolutePath());
			Git git = new Git(repository);
			// Adding "." stages new and modified files. setAll(true) on the commit also picks up
			// deletions of tracked files, which a plain add does not stage.
			git.add().addFilepattern(".").call();
			git.commit().setAll(true).setMessage(message).call();
			LOGGER.info("Committed all changes in to repository at {}.",
					repository.getDirectory());
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @param remoteRepositoryURL
	 */
	public static void setRemoteRepositoryURL(File projectRoot, String remoteRepositoryURL) {
		LOGGER.debug("Set remote repository: {}", remoteRepositoryURL);
		Git git = GitUtils.getGitRepository(projectRoot);
		try {
			RemoteAddCommand remoteAddCommand = git.remoteAdd();
			remoteAddCommand.setName("origin");
			// The URIish constructor rejects malformed URLs with an exception, which is caught and
			// logged, so no remote is added.
			remoteAddCommand
					.setUri(new URIish(remoteRepositoryURL));
			remoteAddCommand.call();
			for (String rNames : git.getRepository().getRemoteNames()) {
				LOGGER.info(rNames);
			}
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String getRemoteRepositoryURL(File projectRoot) {
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		String url = "";
		try {
			url = repository.getConfig().getString(REMOTE, "origin", URL);
			LOGGER.info("Remote URL: " + url);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return url;
	}

	/**
	 * 
	 * @param projectRoot
	 * @param remoteRepositoryURL
	 */
	public static void configureGitRemoteSettings(File projectRoot,
			String remoteRepositoryURL) {
		LOGGER.debug("Configure remote settings: {}", remoteRepositoryURL);
		Git git = GitUtils.getGitRepository(projectRoot);
		try {
			// Writes remote.origin.url and then builds a RemoteConfig from that config, so the
			// origin entry is read back with its URL. It adds the fetch refspec, writes it back
			// with update, and saves again. The refspec maps each remote branch refs/heads/x to
			// refs/remotes/origin/x, and the leading + allows non-fast-forward updates of those
			// tracking refs. RemoteConfig skips a refspec it already holds, so repeated calls do
			// not duplicate it.
			StoredConfig config = git.getRepository().getConfig();
			config.setString(REMOTE, "origin", URL, remoteRepositoryURL);
			config.save();
			// add remote repo:
			RemoteConfig originConfig = new RemoteConfig(config, "origin");
			originConfig.addFetchRefSpec(new RefSpec("+refs/heads/*:refs/remotes/origin/*"));
			originConfig.update(config);
			config.save();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Concatenates the stream's lines with their line breaks dropped: "a\nb\n" gives "ab".
	 * Decoding uses the platform default charset. On a read error the stack trace is printed and
	 * whatever was read so far is returned.
	 */
	private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Creates remote repository on remote git server.
	 * 
	 * @param projectRoot
	 * @param type
	 * @param remoteRepositoryURL
	 * @param userName
	 * @param password
	 */
	public static void createRemoteAndPush(File projectRoot, ProjectType type,
			String remoteRepositoryURL, String userName, String password) {
		LOGGER.info("Push to remote repository: {}", remoteRepositoryURL);
		GitUtils.getGitRepository(projectRoot);
		String projectName = projectRoot.getName();
		// -1 marks that no HTTP response arrived, which keeps the push at the end from running
		// when the request throws.
		int statusCode = -1;
		String pushURL = "";
		// Picks the endpoint by project type; for any other type pushURL stays empty.
		if (type.equals(ProjectType.CLASS_PROJECT)) {
			pushURL = PUSH_TO_GITTEA_REST_URL_CLASSES;
		} else if (type.equals(ProjectType.DEPLOY_UNIT_PROJECT)) {
			pushURL = PUSH_TO_GITTEA_REST_URL_DEPLOYUNITS;
		}
		try {

			HttpClient httpclient = HttpClients.createDefault();
			// HTTP Basic credentials: the base64 of "user:password", with the bytes taken in the
			// platform default charset through getBytes().
			String encoding = Base64.getEncoder().encodeToString(
					(userName + ":" + password).getBytes());

			HttpPost httppost = new HttpPost(pushURL);

			httppost.setHeader("Authorization", "Basic " + encoding);

			// escape the project name for use inside a JSON string
			String jsonName = projectName.replace("\\", "\\\\").replace("\"", "\\\"");
			// Backslashes are escaped before quotes so that the backslashes added for quotes are
			// not doubled again: a name a"b becomes a\"b. The body asks the server to initialise a
			// public repository, named after the project folder, with a default readme.
			String json = "{\"auto_init\":true, \"name\":\"" + jsonName
					+ "\",\"description\":\"Software Repository of "
					+ jsonName + "\",\"private\":false"
					+ ",\"readme\":\"Default\"}";
			LOGGER.debug("JSON parameters sent for remote repository creation: {}", json);
			httppost.setEntity(new StringEntity(json));
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");

			HttpResponse response = httpclient.execute(httppost);
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();

			// The entity is logged through its toString; its body is not read.
			LOGGER.info("Create remote repository for {}: HTTP status code: {}\n{}", 
					projectName,
					statusCode,
					entity);

			if ((statusCode == 200) || (statusCode == 201)) {
				LOGGER.info(
						"Remote repository for {} successfully created: {}.",
						projectName, remoteRepositoryURL);
			} else {
				LOGGER.error(
						"Could not create remote repository {}.",
						remoteRepositoryURL);
			}

		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}

		// A 422 response, like 200 or 201, still leads to the push. Any other status, including
		// the -1 left by an exception, skips it. The push goes to the configured origin;
		// remoteRepositoryURL itself is only logged.
		if (statusCode == 422 || statusCode == 200 || statusCode == 201) {
			pushToRemote(projectRoot, userName, password);
		}
	}



	/**
	 * 
	 * @param projectRoot
	 * @param userName
	 * @param password
	 */
	public static void pushToRemote(File projectRoot, String userName,
			String password) {
		LOGGER.debug("Push {} to remote repository", projectRoot.getName());
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);

		try {
			CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(
					userName, password);
			// Force-pushes every local branch and all tags to origin with the given credentials,
			// so remote branches that have diverged are overwritten by the local ones.
			git.push()
					.setPushTags()
					.setForce(true)
					.setRemote("origin")
					.setPushAll()
					.setCredentialsProvider(credentialsProvider)
					.call();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Creates and switches to a temporary branch and lists all branches.
	 * 
	 * @param projectRoot
	 */
	public static void checkout(File projectRoot) {
		LOGGER.debug("Checkout");
		// Creates anewBranch at HEAD, checks it out, and logs local and remote-tracking branches.
		// It then returns to master and deletes anewBranch. A failure at any step is logged and
		// skips the later steps, which can leave the temporary branch in place or checked out.
		Git git = GitUtils.getGitRepository(projectRoot);
		try {
			// create branch
			git.branchCreate().setName("anewBranch").call();

			// switch branch
			git.checkout().setName("anewBranch").call();

			List<Ref> listRefsBranches = git.branchList()
					.setListMode(ListBranchCommand.ListMode.ALL).call();
			for (Ref refBranch : listRefsBranches) {
				LOGGER.info("Branch : " + refBranch.getName());
			}

			git.checkout().setName("master").call();
			git.branchDelete().setBranchNames("anewBranch").call();

			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Creates tag on repository.
	 * 
	 * @param projectRoot
	 * @param tagName
	 */
	public static void createTag(File projectRoot, String tagName) {
		LOGGER.debug("Create tag {}", tagName);
		
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			// Removes any tag of that name, then creates it three times in turn: with default
			// options, explicitly on the commit HEAD resolves to, and with setAnnotated(true). The
			// tag is deleted between attempts, so only the last version remains.
			git.tagDelete().setTags(tagName).call();
			Ref tag = git.tag().setName(tagName).call();
			LOGGER.info("Created tag " + tag + " to repository at "
					+ repository.getDirectory());
			git.tagDelete().setTags(tagName).call();
			// resolve returns null in a repository without commits. parseCommit then fails and the
			// inner catch logs it, after the first tag has already been deleted.
			ObjectId id = repository.resolve("HEAD");
			try (RevWalk walk = new RevWalk(repository)) {
				RevCommit commit = walk.parseCommit(id);
				tag = git.tag().setObjectId(commit).setName(tagName).call();
				LOGGER.info("Created tag " + tag + " to repository at "
						+ repository.getDirectory());

				git.tagDelete().setTags(tagName).call();
				tag = git.tag().setName(tagName).setAnnotated(true).call();
				LOGGER.info("Created tag " + tag + " to repository at "
						+ repository.getDirectory());

				List<Ref> tags = git.tagList().call();
				for (Ref t : tags) {
					LOGGER.info("Existing tags: " + t.getName());
				}

				walk.dispose();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Add file to git start staging.
	 * 
	 * @param projectRoot
	 * @param fileName
	 */
	public static void addFile(File projectRoot, String fileName) {
		LOGGER.debug("Add file {}", fileName);
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			// fileName is a path pattern relative to the project root; a directory path stages
			// every file under it.
			git.add().addFilepattern(fileName).call();
			LOGGER.info("Added file " + fileName + " to repository at "
					+ repository.getDirectory());
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Add all to git.
	 * 
	 * @param projectRoot
	 * @param projectName
	 */
	public static void addAll(File projectRoot, String projectName) {
		LOGGER.debug("Add all in project {}", projectName);
		
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			// The first pass stages new and modified files. The second, with setUpdate(true),
			// stages the removal of tracked files deleted from disk, which the first pass leaves
			// out. projectName only appears in the log.
			git.add().addFilepattern(".").call();
			git.add().setUpdate(true).addFilepattern(".").call();
			LOGGER.info("Added all changes to repository at "
					+ repository.getDirectory());
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * Remove file from git.
	 * 
	 * @param projectRoot
	 * @param fileName
	 */
	public static void removeFile(File projectRoot, String fileName) {
		LOGGER.debug("Remove file {}", fileName);
		
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			File myFile = new File(projectRoot.getAbsolutePath(), fileName);
			// Without setCached, RmCommand removes the path from the index and also deletes it
			// from the working tree. myFile is only used in the log message.
			git.rm().addFilepattern(fileName).call();
			LOGGER.info("Removed file " + myFile + " from index in "
					+ repository.getDirectory());
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @param userName
	 * @param password
	 */
	public static void update(File projectRoot, String userName, String password) {
		LOGGER.debug("Update from configured remote repository");
		Git git = GitUtils.getGitRepository(projectRoot);
		try {
			// Pulls master from origin into the current branch. A pull that ends in conflicts or a
			// failed merge gives isSuccessful false instead of an exception.
			PullResult result = git.pull()
					.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password))
					.setRemote("origin").setRemoteBranchName("master").call();

			if (result.isSuccessful()) {
				LOGGER.info("Update successfull. " + result.getFetchResult().getMessages());
			} else {
				LOGGER.info("Update failed. "+ result.getFetchResult().getMessages());
			}
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Clones project demoted by projectRoot from a remote repository defined by
	 * remoteRepositorURL.
	 * 
	 * @param projectRoot
	 * @param remoteRepositoryURL
	 * @param userName
	 * @param password
	 */
	public static void clone(File projectRoot, String remoteRepositoryURL,
			String userName, String password) {
		LOGGER.debug("Clone from a remote repository");
		Git cloned;
		try {
			// Fetches and checks out master only. projectRoot becomes the working tree, and JGit
			// refuses to clone into a directory that exists and is not empty.
			cloned = Git.cloneRepository().setURI(remoteRepositoryURL)
					.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password))
					.setDirectory(projectRoot)
					.setBranchesToClone(Arrays.asList("refs/heads/master"))
					.setBranch("refs/heads/master").call();
			LOGGER.info("Cloned {} info {}. ", remoteRepositoryURL,
					projectRoot.getAbsolutePath());
			cloned.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Finds and lists missing files in git repository.
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static List<File> getMissingFiles(File projectRoot) {
		LOGGER.debug("Get missing files in ", projectRoot.getName());
		Git git = GitUtils.getGitRepository(projectRoot);
		List<File> missingFiles = new ArrayList<File>();
		try {
			// Collects the paths git status reports as untracked, meaning on disk but unknown to
			// the index, and resolves them against the project root. A failure returns whatever
			// was collected before it.
			Status status = git.status().call();
			Set<String> untracked = status.getUntracked();
			for (String untrack : untracked) {
				LOGGER.info("Untracked: " + untrack);
				missingFiles.add(new File(projectRoot.getAbsolutePath()
						+ File.separator + untrack));
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		git.close();
		return missingFiles;
	}

	/**
	 * Lists all files in git repository that are in staged state (added).
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static List<File> getAddedFiles(File projectRoot) {
		LOGGER.debug("Get added files in {}", projectRoot.getName());
		Git git = GitUtils.getGitRepository(projectRoot);
		List<File> addedFiles = new ArrayList<File>();
		try {
			Status status = git.status().call();
			// Added means staged in the index but absent from HEAD. Staged edits to tracked files
			// count as changed instead, so they are not returned here.
			Set<String> added = status.getAdded();
			for (String add : added) {
				LOGGER.info("Added: " + add);
				addedFiles.add(new File(projectRoot.getAbsolutePath()
						+ File.separator + add));
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		git.close();
		return addedFiles;
	}

	/**
	 * Configures git ignore settings.
	 * 
	 * @param projectRoot
	 */
	public static void configureIgnore(File projectRoot) {
		LOGGER.debug("Configure git ignore settings in {}", projectRoot.getName());
		try {
			// Existing lines are compared whole and exactly, so an entry written with surrounding
			// spaces counts as missing. A line appended earlier as "bin\r\n" reads back as "bin",
			// because Scanner treats \r\n as one line break, so a second run appends nothing. The
			// file is reopened in append mode for each missing token.
			String[] ignoredTokens = IGNORE.split("\n");
			File gitIgnore = new File(projectRoot.getAbsolutePath()
					+ File.separator + ".gitignore");
			if (!gitIgnore.exists()) {
				gitIgnore.createNewFile();
			}
			List<String> list = new ArrayList<String>();
			Scanner input = new Scanner(gitIgnore);
			while (input.hasNextLine()) {
				final String line = input.nextLine();
				LOGGER.trace("read from .gitignore: " + line);
				list.add(line);
			}
			input.close();
			for (String token : ignoredTokens) {
				if (!list.contains(token)) {
					try (PrintWriter output = new PrintWriter(new FileWriter(
							gitIgnore.getAbsolutePath(), true))) {
						output.printf("%s\r\n", token);
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @param filePaths
	 * @return
	 */
	private static List<File> addFiles(File projectRoot, Set<String> filePaths) {
		// Turns repository-relative paths into Files under the project root, in the set's
		// iteration order.
		List<File> fileList = new ArrayList<File>();

		for (String filePath : filePaths) {
			fileList.add(new File(projectRoot.getAbsolutePath() + File.separator + filePath));
		}
		return fileList;
	}

	/**
	 * Gets status of current repository, i.e. added, untracked, to be removed..
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static List<File> getStatus(File projectRoot) {
		LOGGER.debug("Get status of " + projectRoot.getName());
		List<File> fileList = new ArrayList<File>();
		Git git = GitUtils.getGitRepository(projectRoot);
		try {
			// Merges eight status categories into one list without removing duplicates. A file
			// staged as new and then edited on disk is both added and modified, so it appears
			// twice. Ignored files and conflict stage details are logged but not returned.
			Status status = git.status().call();

			LOGGER.info("Added: " + status.getAdded());
			LOGGER.info("Changed: " + status.getChanged());
			LOGGER.info("Conflicting: " + status.getConflicting());
			LOGGER.info("ConflictingStageState: "
					+ status.getConflictingStageState());
			LOGGER.info("IgnoredNotInIndexed: " + status.getIgnoredNotInIndex());
			LOGGER.info("Missing: " + status.getMissing());
			LOGGER.info("Modified: " + status.getModified());
			LOGGER.info("Removed: " + status.getRemoved());
			LOGGER.info("Untracked: " + status.getUntracked());
			LOGGER.info("UntrackedFolders: " + status.getUntrackedFolders());

			fileList.addAll(addFiles(projectRoot, status.getAdded()));
			fileList.addAll(addFiles(projectRoot, status.getChanged()));
			fileList.addAll(addFiles(projectRoot, status.getConflicting()));
			fileList.addAll(addFiles(projectRoot, status.getMissing()));
			fileList.addAll(addFiles(projectRoot, status.getModified()));
			fileList.addAll(addFiles(projectRoot, status.getRemoved()));
			fileList.addAll(addFiles(projectRoot, status.getUntracked()));
			fileList.addAll(addFiles(projectRoot, status.getUntrackedFolders()));

		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return fileList;
	}

	/**
	 * Gets list of untracked files and folders, i.e. not yet tracked by git.
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static List<File> getUntrackedFiles(File projectRoot) {
		LOGGER.debug("Get untracked files/folders in "
				+ projectRoot.getName());
		List<File> fileList = new ArrayList<File>();
		Git git = GitUtils.getGitRepository(projectRoot);
		try {
			Status status = git.status().call();
			// Untracked files come first, followed by untracked folders, all resolved under the
			// project root.
			fileList.addAll(addFiles(projectRoot, status.getUntracked()));
			fileList.addAll(addFiles(projectRoot, status.getUntrackedFolders()));
			for (File file : fileList) {
				LOGGER.info("Untracked: " + file.getAbsolutePath());
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return fileList;
	}

	/**
	 * Prints git history of project in git repository.
	 * 
	 * @param projectRoot
	 */
	public static void showHistory(File projectRoot) {
		LOGGER.debug("Get status " + projectRoot.getName());
		Git git = GitUtils.getGitRepository(projectRoot);
		try {
			// The status result is discarded. The log walks the commits reachable from HEAD; in a
			// repository without commits it throws, and the error is logged.
			git.status().call();
			Iterable<RevCommit> logs = git.log().call();
			int count = 0;
			for (RevCommit rev : logs) {
				LOGGER.info("Commit:  id: " + rev.getId().getName() + " : "
						+ rev.getFullMessage());
				count++;
			}
			LOGGER.info("Had " + count + " commits overall on current branch");
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}
	
	/**
	 *
	 * @param projectRoot
	 * @param repoUri
	 * @return
	 */
	public static boolean isValidRepository(File projectRoot,
			URIish repoUri) {
		// URIish.isRemote is true when the URI names a host. Otherwise the URI path is checked as
		// a local repository.
		if (repoUri.isRemote()) {
			return isValidRemoteRepository(projectRoot, repoUri);
		} else {
			return isValidLocalRepository(repoUri);
		}
	}

	/**
	 *
	 * @param repoUri
	 * @return
	 */
	public static boolean isValidLocalRepository(URIish repoUri) {
		try {
	        // The path must be the git directory itself, such as /work/Foo/.git, because the
	        // object database is looked up directly inside it. Any IOException yields false.
	        return new FileRepository(repoUri.getPath()).getObjectDatabase()
	            .exists();
	    } catch (IOException e) {
	        return false;
	    }
	}

	/**
	 * 
	 * @param projectRoot
	 * @param repoUri
	 * @return
	 */
	public static boolean isValidRemoteRepository(File projectRoot,
			URIish repoUri) {
		LOGGER.info("Is {} a valid remote repository?", repoUri.toASCIIString());

		boolean result = false;

		// Runs ls-remote without a local repository, authenticating with user.name and
		// user.password from the project's git config. The loop runs once, for the single URI
		// given.
		LsRemoteCommand lsCmd = new LsRemoteCommand(null);
		List<String> repos = Arrays.asList(repoUri.toASCIIString());
		
		String username = getUserNameFromProjectGitConfig(projectRoot);
		String password = getPasswordFromProjectGitConfig(projectRoot);

		lsCmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider(
				username, password));

		try {
			for (String gitRepo : repos) {
				LOGGER.debug("Remote git repo configured: {}", gitRepo);

				lsCmd.setUploadPack(INFO_REFS_PATH);
				lsCmd.setRemote(gitRepo);
				Collection<Ref> results = lsCmd.call();
				LOGGER.debug("Remote repository info: {}", results.toString());

				// Any returned collection counts as valid, even an empty one. An unreachable or
				// unknown remote makes call() throw instead, which leaves the result false.
				if (results != null) {
					result = true;
					LOGGER.info("Remote repository exists: {}", repoUri.toASCIIString());
				} else {
					LOGGER.info("No remote repository exists on server yet.");
				}
			}
		} catch (Exception e) {
			LOGGER.info("Remote repository {} does not exist on server yet.", 
					repoUri.toASCIIString());
			LOGGER.error(e.getMessage());
		}

		return result;
	}

	/**
	 * 
	 * @param projectRoot
	 * @param branchName
	 */
	public static void createBranch(File projectRoot, String branchName) {
		LOGGER.debug("Create branch " + branchName);

		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			// Force-deletes any local branch with the same name and then creates a new one at
			// HEAD, so the branch is effectively reset to the current commit. When that branch is
			// the one checked out, JGit refuses the deletion and the whole operation ends in the
			// logged error.
			List<Ref> call = git.branchList().call();
			for (Ref ref : call) {
				LOGGER.info("Branch-Before: " + ref + " " + ref.getName() + " "
						+ ref.getObjectId().getName());
			}
			List<Ref> refs = git.branchList().call();
			for (Ref ref : refs) {
				LOGGER.info("Had branch: " + ref.getName());
				if (ref.getName().equals("refs/heads/" + branchName)) {
					LOGGER.info("Removing branch before");
					git.branchDelete().setBranchNames(branchName).setForce(true)
							.call();
					break;
				}
			}
			git.branchCreate().setName(branchName).call();

			call = git.branchList().call();
			for (Ref ref : call) {
				LOGGER.info("Branch created: " + ref + " " + ref.getName() + " "
						+ ref.getObjectId().getName());
			}
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @param branchName
	 * @param remote
	 */
	public static void deleteBranch(File projectRoot, String branchName,
			boolean remote) {
		LOGGER.debug("Delete branch " + branchName);
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);

		try {
			LOGGER.info("Delete branch {} locally", branchName);
			// Deletion is not forced, so JGit refuses a branch not merged into HEAD, and the
			// remote step is then skipped.
			git.branchDelete().setBranchNames("refs/heads/" + branchName).call();

			if (remote) {
				LOGGER.info("Delete branch {} on remote 'origin'", branchName);
				// A refspec with no source and refs/heads/<name> as destination is the push form
				// that deletes that branch on origin. No credentials provider is set for this
				// push.
				RefSpec refSpec = new RefSpec().setSource(null).setDestination(
						"refs/heads/" + branchName);
				git.push().setRefSpecs(refSpec).setRemote("origin").call();
			}
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * List remote branches of a project.
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static List<String> listAllRemoteBranches(File projectRoot) {
		LOGGER.debug("List all remote branches of {}", projectRoot.getName());
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		List<String> branches = new ArrayList<String>();
		String remoteURL = getRemoteRepositoryURL(projectRoot);
		try {
			// Lists the heads at remote.origin.url without fetching. The names are shortened and
			// sorted, so refs/heads/master and refs/heads/dev give [dev, master]. An unset URL
			// ends in the logged error and an empty list.
			Collection<Ref> refs = Git.lsRemoteRepository().setHeads(true)
					.setRemote(remoteURL).call();
			for (Ref ref : refs) {
				branches.add(Repository.shortenRefName(ref.getName()));
			}
			Collections.sort(branches);
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return branches;
	}

	/**
	 * Check wether user name and password are correct for remote repository.
	 * 
	 * @param projectRoot
	 * @param remoteRepositoryURL
	 * @param user
	 * @param password
	 * @return
	 */
	public static boolean checkCredentials(File projectRoot,
			String remoteRepositoryURL, String user, String password) {
		boolean OK = false;
		LOGGER.debug("Check credentials of user {} for ",
				user,
				remoteRepositoryURL);
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			// Tests the credentials by cloning the whole remote into a fresh temporary directory.
			// The opened project repository plays no part in the check.
			File checkDirectory = Files.createTempDirectory("fesa-credentials").toFile();
			CloneCommand cloneCommand = Git.cloneRepository();
			cloneCommand.setURI(remoteRepositoryURL);
			cloneCommand.setDirectory(checkDirectory);
			cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(
					user, password));
			// call() returns the Git of the clone, which is closed at once before its directory is
			// removed.
			cloneCommand.call().close();
			FileUtils.delete(checkDirectory, FileUtils.RECURSIVE);
			git.close();
			// Reached only when both the clone and the recursive deletion succeed.
			OK = true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return OK;
	}

	/**
	 * Check wether user name and password are correct for configured remote
	 * repository.
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static boolean checkCredentials(File projectRoot) {
		boolean OK = false;

		// Same check as the four-argument overload, but the user name, password and URL all come
		// from the project's git config. A missing password or URL leads to an exception and
		// false.
		String user = getUserNameFromProjectGitConfig(projectRoot);
		String password = getPasswordFromProjectGitConfig(projectRoot);
		String remoteRepositoryURL = getRemoteRepositoryURL(projectRoot);

		LOGGER.debug("Check credentials of user {} for {}", user,
				remoteRepositoryURL);
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			File checkDirectory = Files.createTempDirectory("fesa-credentials").toFile();
			CloneCommand cloneCommand = Git.cloneRepository();
			cloneCommand.setURI(remoteRepositoryURL);
			cloneCommand.setDirectory(checkDirectory);
			cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(
					user, password));
			cloneCommand.call().close();
			FileUtils.delete(checkDirectory, FileUtils.RECURSIVE);
			git.close();
			OK = true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return OK;
	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static Repository initGitRepository(File projectRoot) {
		Repository repo = null;
		try {

			String projectName = projectRoot.getName();
			String projectPath = projectRoot.getAbsolutePath();
			String localGitRepoDir = projectPath + File.separator + ".git";

			LOGGER.info("Initializing local git repository for " + projectName
					+ " in " + localGitRepoDir);
			// The project root is the working tree, and the .git folder under it is the git
			// directory. The Git facade is not kept; the caller owns the returned repository,
			// which is null on failure.
			Git git = Git.init()
					.setDirectory(new File(projectRoot.getAbsolutePath()))
					.setGitDir(new File(localGitRepoDir)).call();
			LOGGER.info("Created local git repository: "
					+ git.getRepository().getDirectory());
			repo = git.getRepository();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return repo;
	}

	/**
	 * 
	 * @param projectRoot
	 * @param projectName
	 * @param projectType
	 */
	public static void configureGitIgnoreSettings(File projectRoot, String projectName, ProjectType projectType) {
		LOGGER.debug("Configure git ignore settings");
		try {
			// Does the same merge as configureIgnore, but with a set of existing lines and a
			// single append-mode writer. It then stages the project's key files and folders
			// through configureGitIgnoreSettingsFESAProjectFolders, which is skipped if the
			// .gitignore step throws. The .gitignore file itself is not staged here.
			File gitIgnoreFile = new File(projectRoot.getAbsolutePath() + File.separator + ".gitignore");
			if (!gitIgnoreFile.exists()) {
				gitIgnoreFile.createNewFile();
			}

			BufferedReader br = new BufferedReader(new FileReader(gitIgnoreFile));
			String st;
			Set<String> ignored = new HashSet<String>();
			while ((st = br.readLine()) != null) {
				LOGGER.debug(st);
				ignored.add(st);
			}
			br.close();
			PrintWriter output = new PrintWriter(new FileWriter(gitIgnoreFile, true), true);
			for (String s2i : IGNORE.split("\n")) {
				if (ignored.contains(s2i)) {
					LOGGER.debug("already ignored " + s2i);
				} else {
					output.printf("%s\r\n", s2i);
				}
			}
			output.close();
			configureGitIgnoreSettingsFESAProjectFolders(projectRoot, projectName, projectType);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * @param projectRoot
	 * @param projectName
	 * @param projectType
	 */
	public static void configureGitIgnoreSettingsFESAProjectFolders(File projectRoot, String projectName, ProjectType projectType) {
		try {
			// For a class project named Foo, it stages src/Foo.design. It puts an empty .gitkeep
			// into src/Foo/Common, src/Foo/RealTime/UserCode and src/Foo/Server/UserCode, so git
			// keeps those folders even when they have no other files, and stages each folder.
			// createNewFile throws when a folder is missing, which ends the method through the
			// outer catch and skips the later steps.
			if (projectType == ProjectType.CLASS_PROJECT) {
				addFile(projectRoot, "src" + File.separator + projectName
						+ ".design");
				String commonDir = "src" + File.separator + projectName
						+ File.separator + "Common";
				File file = new File(projectRoot.getAbsolutePath()
						+ File.separator + commonDir + File.separator
						+ ".gitkeep");
				if (!file.exists()) {
					if (file.createNewFile()) {
						LOGGER.debug("{} file Created",
								file.getAbsolutePath());
					}
				}
				addFile(projectRoot, commonDir);

				String userCodeDir = "src" + File.separator + projectName
						+ File.separator + "RealTime" + File.separator
						+ "UserCode";
				file = new File(projectRoot.getAbsolutePath() + File.separator
						+ userCodeDir + File.separator + ".gitkeep");
				if (!file.exists()) {
					if (file.createNewFile()) {
						LOGGER.debug("{} file Created",
								file.getAbsolutePath());
					}
				}
				addFile(projectRoot, userCodeDir);

				userCodeDir = "src" + File.separator + projectName
						+ File.separator + "Server" + File.separator
						+ "UserCode";

				file = new File(projectRoot.getAbsolutePath() + File.separator
						+ userCodeDir + File.separator + ".gitkeep");
				if (!file.exists()) {
					if (file.createNewFile()) {
						LOGGER.debug("{} file Created",
								file.getAbsolutePath());
					}
				}
				addFile(projectRoot, userCodeDir);
			}
			// Deploy-unit projects stage src/Foo.deploy and the RealTime, Server and src/test
			// folders as they are. No .gitkeep files are created, so an empty folder stages
			// nothing. Each addFile call reopens the repository.
			if (projectType == ProjectType.DEPLOY_UNIT_PROJECT) {
				addFile(projectRoot, "src" + File.separator + projectName
						+ ".deploy");
				addFile(projectRoot, "src" + File.separator + projectName
						+ File.separator + "RealTime" + File.separator);
				addFile(projectRoot, "src" + File.separator + projectName
						+ File.separator + "Server" + File.separator);
				addFile(projectRoot, "src" + File.separator + "test"
						+ File.separator);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static Set<String> getChanges(File projectRoot) {
		LOGGER.debug("Get changes in project "
				+ projectRoot.getName());

		// Unlike getStatus, this returns a set of repository-relative paths, so a path that is
		// both added and modified appears once. Conflicting and untracked-folder entries are left
		// out.
		Set<String> changes = new HashSet<String>();
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			Status status = git.status().call();
			changes.addAll(status.getAdded());
			changes.addAll(status.getChanged());
			changes.addAll(status.getMissing());
			changes.addAll(status.getModified());
			changes.addAll(status.getRemoved());
			changes.addAll(status.getUntracked());
			LOGGER.info("Changes: " + changes);
			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			// Returns null, not an empty set, when the status cannot be read, so callers can tell
			// a failure from having no changes.
			return null;
		}
		return changes;
	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String getCurrentBranch(File projectRoot) {
		LOGGER.debug("Get current branch of project {}", projectRoot.getName());
		String branchName = "";
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		try {
			// getBranch gives the short name, such as master, or the commit id when HEAD is
			// detached. A repository that could not be opened gives the empty string.
			branchName = repository.getBranch();
			return branchName;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return branchName;
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String switchToMasterBranch(File projectRoot) {
		LOGGER.debug("Switch to master branch in project {}", projectRoot.getName());
		String branchName = "master";
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			branchName = repository.getBranch();
			LOGGER.info("Previous branch: {}", branchName);
			// A local master is created only when refs/heads/master is missing, and only then does
			// the start point matter. On branch dev with no local master, master is created from
			// origin/dev, not origin/master.
			git.checkout().setCreateBranch(repository.findRef(Constants.R_HEADS + "master") == null).setName("master")
					.setStartPoint("origin/" + branchName).call();
			branchName = repository.getBranch();
			LOGGER.info("Current branch: {}", branchName);

			git.close();

			return branchName;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			// The returned name is the branch after checkout. On failure it is the branch before,
			// or "master" if even that read failed.
			return branchName;
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @param branchName
	 * @return
	 */
	public static String switchToBranch(File projectRoot, String branchName) {
		LOGGER.debug("Switch to branch {}", branchName);
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {

			// Checks out an existing local branch only. The start point is ignored because no
			// branch is created, so a name that exists only as origin/<name> fails.
			git.checkout().setCreateBranch(false).setName(branchName)
					.setStartPoint("origin/" + branchName).call();
			LOGGER.info("Current branch: {}", branchName);

			git.close();

			return branchName;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			// On failure the actual current branch is returned, so callers can compare it with the
			// requested name.
			return getCurrentBranch(projectRoot);
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static String getLastCommitID(File projectRoot) {
		LOGGER.debug("Get last commit ID ");
		String lastCommitID = "";
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		try {
			// HEAD resolves to null in a repository without commits, so getName() throws and the
			// empty string is returned. Otherwise the result is the full 40-character hex SHA-1.
			ObjectId id = git.getRepository().resolve("HEAD");
			lastCommitID = id.getName();
			LOGGER.info("Head points to the following commit :"
					+ lastCommitID);
			git.close();
			return lastCommitID;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return lastCommitID;
		}
	}

	/**
	 * 
	 * @param projectRoot
	 * @return
	 */
	public static Map<String, String> getUserInfo(File projectRoot) {
		LOGGER.debug("Get user info from git configuration in {}", projectRoot.getName());
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		Git git = new Git(repository);
		Map<String, String> userInfo = new HashMap<String, String>();
		try {

			Config config = repository.getConfig();
			String name = config.getString("user", null, "name");
			String email = config.getString("user", null, "email");

			if ((name != null) && (email != null)) {
				LOGGER.info("User identity is " + name + " <" + email + ">");
			} else {
				LOGGER.info("User identity is unknown.");
			}

			String url = config.getString(REMOTE, "origin", URL);

			if (url != null) {
				LOGGER.info("Origin comes from " + url);
			}

			// Each of the keys name, email and url can map to null when the setting is unset. On
			// failure the map is empty.
			userInfo.put("name", name);
			userInfo.put("email", email);
			userInfo.put("url", url);

			git.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return userInfo;
	}

	/**
	 * 
	 * @param projectRoot
	 * @param userName
	 * @param emailAdress
	 */
	public static void setUserInfo(File projectRoot, String userName,
			String emailAdress) {
		LOGGER.debug("Set user info in {}", projectRoot.getName());
		Repository repository = GitUtils.getRepository(projectRoot
				.getAbsolutePath());
		try {

			Config config = repository.getConfig();
			config.setString("user", null, "name", userName);
			config.setString("user", null, "email", emailAdress);
			// getConfig hands back the repository's stored config, so save() writes the two values
			// set above to the repository's own config file.
			repository.getConfig().save();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

	}

}
