package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;

/**
 * This interface deals with a versioning system.
 * It provides access to the most important concepts the FESA facade needs.
 *
 *
 */
public interface RepositoryManager {


    /**
     * @param projectRoot
     * @param type
     * @return The location in the repository where all projects should be located.
     * @throws FesaException
     */
    String getProjectsRepositoryLocation(File projectRoot, ProjectType type) throws FesaException;

    /**
     * Unlike getProjectsRepositoryLocation, this takes no project root or type, so the beans
     * location is the same for every project. Callers must accept null, which the fake
     * implementation always returns.
     */
    String getBeansRepositoryLocation();

    /**
     * @param projectName
     * @param projectType
     * @return if there is a project in the repository, having the same name and project type
     * @throws FesaException
     */
    boolean doesProjectExist(File projectRoot, String projectName, ProjectType projectType) throws FesaException;

    /**
     * @param url
     *            trunk/branches/tag url
     * @return True is url exists
     * @throws FesaException
     */
    boolean doesProjectExist(File projectRoot, String url) throws FesaException;

    /**
     * @param projectRoot
     * @param projectType
     * @param version
     * @return true, if there is already a tag of the project on the repository
     * @throws FesaException
     */
    boolean doesTagExist(File projectRoot, ProjectType projectType, Version version) throws FesaException;

    /**
     * Creates a branch tag. It is used when promoting a version or when creating a new branch.
     *
     * @param projectRoot
     * @param projectType
     * @param userMessage
     *            customer message
     * @throws FesaException
     */
    void createTag(File projectRoot, ProjectType projectType, String userMessage) throws FesaException;

    /**
     * Delete a tag
     *
     * @param projectRoot
     * @param projectType
     * @throws FesaException
     */

    void deleteTag(File projectRoot, ProjectType projectType, Version version, String fesaVersion) throws FesaException;

    /**
     * @param projectRoot
     * @param type
     * @return true, if the trunk version is a working copy
     * @throws FesaException
     */
    boolean isProjectWorkingCopy(File projectRoot, ProjectType type) throws FesaException;

    /**
     * @param projectRoot
     * @return true, if the current checked out version is a branch working copy
     * @throws FesaException
     */
    boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException;

    /**
     * @param projectRoot
     * @return the branch of the project
     * @throws FesaException
     */
    String getProjectBranch(File projectRoot) throws FesaException;

    /**
     * @param projectRoot
     * @return list of files that are to be updated before checkin
     * @throws FesaException
     */
    List<File> projectStatus(File projectRoot) throws FesaException;

    /**
     * @param projectRoot
     * @return list of files that are to be be added before checkin
     * @throws FesaException
     */
    List<File> getMissingFiles(File projectRoot) throws FesaException;

    /**
     * Shares a project within the repository.
     *
     * @param projectRoot
     * @param projectType
     * @param commit
     * @throws FesaException
     */
    void shareProject(File projectRoot, ProjectType projectType, boolean commit) throws FesaException;

    /**
     * Checkout project from repository
     *
     * @param projectRoot
     * @param url
     * @param target
     *            file on the Filesystem
     * @throws FesaException
     */
    void checkout(File projectRoot, String url, File target) throws FesaException;

    /**
     * commit changes to project from repository
     *
     * @param projectRoot
     * @param target
     *            file, folder for which changes should be committed
     * @param userMessage
     *            user provided comment
     * @param recursive
     *            whether the changes are committed recursively
     * @throws FesaException
     */
    void commit(File projectRoot, File target, String userMessage, boolean recursive) throws FesaException;

    /**
     * Adds files to repository
     *
     * @param projectRoot
     * @param files
     *            files to be added
     * @throws FesaException
     */
    void add(File projectRoot, File[] files) throws FesaException;

    /**
     * Adds a single directory to repository
     *
     * @param projectRoot
     * @param directory
     *            to be added
     * @throws FesaException
     */
    void addSingleDirectory(File projectRoot, File directory) throws FesaException;

    /**
     * @param projectRoot
     * @return true in case the ignore settings are configured
     */
    boolean isIgnoreConfigured(File projectRoot) throws FesaException;

    /**
     * Configure repository ignore settings with default settings
     *
     * @param projectRoot
     * @throws FesaException
     */
    void configureIgnore(File projectRoot) throws FesaException;

    /**
     * Rules for specific fesa elements
     *
     * @param projectRoot
     * @throws FesaException
     */
    void configureSpecificIgnore(File projectRoot) throws FesaException;

    /**
     * Configure ignore properties
     *
     * @param projectRoot
     * @param svnIgnoreString
     *            the ignore settings to apply
     * @throws FesaException
     */
    void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException;

    /**
     * Returns default settings for svn ignore
     *
     * @return the default ignore settings
     */
    String getDefaultIgnoreSettings();

    /**
     * Open a connection to the repository
     *
     * @throws FesaException
     */
    void connect() throws FesaException;

    /**
     * Check the credentials of the given user
     *
     * @param projectRoot
     * @param userName
     * @param password
     * @throws FesaException
     */
    void checkCredential(File projectRoot, String userName, String password) throws FesaException;

    /**
     * Resets connection to repository
     */
    void resetConnection();


    /**
     * Deletes the given path in the repository of the project at projectRoot. Implementations may
     * drop the throws clause, as the fake one does.
     */
    void delete(File projectRoot, File path) throws FesaException;
    
    /**
     * Checks if the given user is authenticated for the particular FESA project;
     * @param projectRoot
     * @param userName
     * @return true if the user is authenticated
     */
    boolean isUserAuthenticated(File projectRoot, String userName);

}
