/*
 * Acts as a repository manager that never contacts a repository: each query returns a fixed answer
 * and each change only logs or returns at once. Every existence and tag check reports true;
 * working-copy, ignore-configured and authentication checks report false. Branch, status and
 * missing-file queries return null, so callers must handle null rather than an empty list.
 * `configureIgnore(File)` chains the default ignore string into the two-argument `configureIgnore`
 * and then into `configureSpecificIgnore`, so a subclass that overrides those hooks takes part in
 * that sequence.
 */
package cern.fesa.control.repository;

import cern.fesa.control.resource.CredentialProvider;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default repository manager implementation - does nothing.
 *
 *
 */
public class DefaultRepositoryManager implements RepositoryManager {

    /**
     * Logger for the class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRepositoryManager.class);

    /**
     * Ignore list
     */
    private static final String IGNORE = "bin\nbuild\nprecompiled\ngenerated";

    /**
     * Trunk
     */
    private static final String TRUNK = "trunk/";

    /**
     * Branches
     */
    private static final String BRANCHES = "branches/";

    /**
     * Tags
     */
    private static final String TAGS = "tags/";

    /**
     * Class
     */
    private static final String CLASS = "/class";

    /**
     * Deploy unit
     */
    private static final String DEPLOY_UNIT = "/deploy-unit";

    /**
     * SVN repository location
     */
    private String repositoryUrl;

    /**
     * A {@link CredentialProvider} to retrieve credential information
     */
    private CredentialProvider credentialProvider;

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    public void setCredentialProvider(CredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    @Override
    public String getProjectsRepositoryLocation(File projectRoot, ProjectType type) throws FesaException {
        // An empty string rather than null is returned as the projects location for every root and
        // type.
        return "";
    }

    @Override
    public boolean doesProjectExist(File projectRoot, String projectName, ProjectType projectType) throws FesaException {
        LOGGER.debug("Check if project with name {} already exists in repository", projectName);
        // Reports that the project exists whatever its name or type, so callers never take a
        // "project missing" path.
        return true;
    }

    @Override
    public boolean doesProjectExist(File projectRoot, String url) throws FesaException {
        LOGGER.debug("Check if URL {} exists in repository", url);
        // Any URL is reported as existing.
        return true;
    }

    @Override
    public boolean doesTagExist(File projectRoot, ProjectType projectType, Version version) throws FesaException {
        String projectName = projectRoot.getName();
        LOGGER.debug("Check if project {} is already tagged for version {}", projectName, version);
        // Every version is reported as already tagged, so callers treat tag creation as already
        // done.
        return true;
    }

    @Override
    public void createTag(File projectRoot, ProjectType projectType, String tagName) throws FesaException {

    }

    @Override
    public void deleteTag(File projectRoot, ProjectType projectType, Version version, String message) throws FesaException {
        String projectName = projectRoot.getName();
        // Only logs; no tag is removed.
        LOGGER.debug("Delete {} project tag with version {}", projectName, version);
    }

    @Override
    public boolean isProjectWorkingCopy(File projectRoot, ProjectType type) throws FesaException {
        LOGGER.debug("Check if {} is a working copy", projectRoot.getName());
        // Projects are never reported as working copies, whatever their type.
        return false;
    }

    @Override
    public String getProjectBranch(File projectRoot) throws FesaException {
        LOGGER.debug("Check if {} is in a branch", projectRoot.getName());
        // A null branch means "not on a branch", which makes `isProjectBranchWorkingCopy` return
        // false here.
        return null;
    }

    @Override
    public boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException {
        // Derived from `getProjectBranch`, so a subclass that reports a branch automatically makes
        // this true.
        return getProjectBranch(projectRoot) != null;
    }

    @Override
    public List<File> projectStatus(File projectRoot) throws FesaException {
        LOGGER.debug("Check status for {}", projectRoot.getName());
        // Returns null rather than an empty list; iterating over the result without a null check
        // throws.
        return null;
    }

    @Override
    public List<File> getMissingFiles(File projectRoot) throws FesaException {
        LOGGER.debug("Get missing files for {}", projectRoot.getName());
        // Also null, with the same caveat for callers as `projectStatus`.
        return null;
    }

    @Override
    public void shareProject(File projectRoot, ProjectType projectType, boolean doCommit) throws FesaException {
        LOGGER.debug("Share project {} in repository", projectRoot.getName());
    }

    protected void shareProject(File projectRoot, String url, String commitMessage, boolean doCommit) throws FesaException {
    }

    @Override
    public void checkout(File projectRoot, String url, File destination) throws FesaException {
    }

    @Override
    public void commit(File projectRoot, File path, String comment, boolean force) throws FesaException {
    }

    @Override
    public void add(File projectRoot, File[] files) throws FesaException {
        // The cast passes the array as a single SLF4J argument instead of spreading it as varargs,
        // so the whole array fills the one placeholder.
        LOGGER.debug("Add files {} in repository", (Object) files);
    }

    @Override
    public void addSingleDirectory(File projectRoot, File directory) throws FesaException {
        LOGGER.debug("Add directory {} in repository", directory);
    }

    @Override
    public boolean isIgnoreConfigured(File projectRoot) throws FesaException {
        return false;
    }

    @Override
    public void configureIgnore(File projectRoot) throws FesaException {
        // Default ignores are applied first and project-specific rules afterwards.
        configureIgnore(projectRoot, getDefaultIgnoreSettings());
        configureSpecificIgnore(projectRoot);
    }

    @Override
    public void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException {
    }

    @Override
    public void configureSpecificIgnore(File projectRoot) throws FesaException {
    }

    @Override
    public void connect() throws FesaException {
    }

    @Override
    public void checkCredential(File projectRoot, String userName, String password) throws FesaException {
        LOGGER.debug("Check credential for user {}", userName);
    }

    /**
     * Reset the connection to repository
     */
    @Override
    public void resetConnection() {
        // Only logs; no connection state is held here.
        LOGGER.debug("Reset connection to repository");
    }

    protected void checkCredential(String authManager) throws FesaException {
    }

    /**
     * Create connection to repository
     *
     * @throws FesaException
     */
    protected void createClient() throws FesaException {
        LOGGER.debug("Create connection to repository");
    }

    /**
     * Retrieves an unauthenticated client.
     */
    protected void getUnauthenticatedClient() {

    }

    /**
     * Create URL
     *
     * @param projectName
     * @param type
     * @throws Exception
     * @throws FesaException
     */
    protected void createRemoteURL(String projectName, ProjectType type) throws Exception, FesaException {

    }

    /**
     * Create URL
     *
     * @param projectName
     * @param type
     * @param svnFolder
     * @param version
     * @throws Exception
     * @throws FesaException
     */
    protected void createRemoteURL(String projectName, ProjectType type, String svnFolder, Version version) throws Exception, FesaException {

    }


    public void configureXMLMIMEFileType(File projectRoot) throws FesaException {

    }

    @Override
    public void delete(File projectRoot, File directory) throws FesaException {

    }

    @Override
    public String getDefaultIgnoreSettings() {
        // Four entries, one per line, the form the svn:ignore property uses.
        return IGNORE;
    }

    @Override
    public String getBeansRepositoryLocation() {
        // No beans repository location is configured in this implementation.
        return null;
    }

    @Override
    public boolean isUserAuthenticated(File projectRoot, String projectName) {
        // Users are never reported as authenticated, for any project.
        return false;
    }

}
