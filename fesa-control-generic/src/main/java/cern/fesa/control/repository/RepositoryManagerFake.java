/*
 * Stands in for a repository, with two behaviours that can be configured. `setExistingTag` records
 * one project name, type and version, and `doesTagExist` answers true only for that exact
 * combination. `setFileTypes` supplies path substrings, and `projectStatus` lists the files under
 * the project root that match any of them, returned relative to the root. Every other query
 * returns a fixed value: working copy true, existence false, missing files an empty list. Change
 * operations return without effect.
 */
package cern.fesa.control.repository;

import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this is a fake implementation, used for the repository interactions
 *
 *
 */
public class RepositoryManagerFake implements RepositoryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryManagerFake.class);

    // used in case the project status is asked for: list of files-types to be reviewed in the project
    private Set<String> fileTypes = new HashSet<String>();

    /**
     * Null until `setExistingTag` is called; while null, `doesTagExist` returns false for every
     * input, because the first comparison fails and the rest are skipped.
     */
    private String projectName;

    private ProjectType projectType;

    private Version version;

    @Override
    public String getProjectsRepositoryLocation(File projectRoot, ProjectType type) throws FesaException {
        return null;
    }

    @Override
    public String getBeansRepositoryLocation() {
        return null;
    }

    @Override
    public boolean doesProjectExist(File projectRoot, String projectName, ProjectType projectType) throws FesaException {
        return false;
    }

    @Override
    public boolean doesProjectExist(File projectRoot, String url) throws FesaException {
        return false;
    }

    @Override
    public boolean doesTagExist(File projectRoot, ProjectType projectType, Version version) throws FesaException {
        String projectName = projectRoot.getName();
        // All three values must be equal; a match on name alone is not enough.
        if (projectName.equals(this.projectName) && projectType.equals(this.projectType) && version.equals(this.version)) {
            return true;
        }
        return false;
    }

    @Override
    public void createTag(File projectRoot, ProjectType projectType, String tagName) throws FesaException {

    }

    @Override
    public void deleteTag(File projectRoot, ProjectType projectType, Version version, String tagName) throws FesaException {

    }

    @Override
    public boolean isProjectWorkingCopy(File projectRoot, ProjectType type) throws FesaException {
        // Every project is treated as a trunk working copy.
        return true;
    }

    @Override
    public boolean isProjectBranchWorkingCopy(File projectRoot) throws FesaException {
        return false;
    }

    @Override
    public String getProjectBranch(File projectRoot) throws FesaException {
        return null;
    }

    private Set<File> getProjectFiles(Set<File> files) {
        Set<File> filteredFileList = new HashSet<File>();

        for (File t : files) {
            // Matching is by substring of the absolute path, not by extension. With {".xml"},
            // `/p/src/A.xml` is kept, and an empty set keeps no files.
            if (fileTypes.stream().filter(x -> t.getAbsolutePath().contains(x)).findFirst().isPresent()) {
                filteredFileList.add(t);
            }
        }
        return filteredFileList;
    }

    @Override
    public List<File> projectStatus(File projectRoot) throws FesaException {
        LOGGER.debug("Check status for {}", projectRoot.getName());
        List<File> fileList = new ArrayList<File>();
        try {
            // Lists every file below the project root, then keeps only those matching the
            // configured file types.
            Set<File> files = FileUtils.listAllFiles(projectRoot);
            files = getProjectFiles(files);
            for (File f : files) {
                String filePath = f.getPath();
                String projectPath = projectRoot.getPath();
                // Strips the root and one separator. Example: file "/home/u/proj/src/A.xml" with
                // root "/home/u/proj" gives index 0 + 12 + 1 = 13, so the result is "src/A.xml".
                String relativeFilePath = filePath.substring(filePath.indexOf(projectPath) + projectPath.length() + 1);
                fileList.add(new File(relativeFilePath));
            }
        } catch (IOException e) {
            // A read failure is only logged; the list built so far is returned instead of an
            // exception.
            LOGGER.debug("could not read the files in the project root" + e.getMessage());
        }
        return fileList;
    }

    @Override
    public void shareProject(File projectRoot, ProjectType projectType, boolean commit) throws FesaException {

    }

    @Override
    public void checkout(File projectRoot, String url, File destination) throws FesaException {

    }

    @Override
    public void commit(File projectRoot, File path, String comment, boolean force) throws FesaException {

    }

    @Override
    public void add(File projectRoot, File[] files) throws FesaException {

    }

    @Override
    public boolean isIgnoreConfigured(File projectRoot) throws FesaException {
        return false;
    }

    @Override
    public void configureIgnore(File projectRoot) throws FesaException {

    }

    @Override
    public void configureIgnore(File projectRoot, String svnIgnoreString) throws FesaException {

    }

    @Override
    public String getDefaultIgnoreSettings() {
        return null;
    }

    @Override
    public void connect() throws FesaException {

    }

    @Override
    public void checkCredential(File projectRoot, String userName, String password) throws FesaException {

    }

    @Override
    public void resetConnection() {

    }

    // returns the list of fileTypes which are reviewed for the project status
    public Set<String> getFileTypes() {
        // Returns the field itself, so changes made to the returned set affect later
        // `projectStatus` calls.
        return fileTypes;
    }

    // sets the list of fileTypes which are reviewed for the project status
    public void setFileTypes(Set<String> fileTypes) {
        // Replaces the set reference; the caller's set is used directly from then on.
        this.fileTypes = fileTypes;
    }

    // set the data of a project which exists in repository
    public void setExistingTag(String projectName, ProjectType projectType, Version version) {
        // Only one existing tag is held; a new call replaces the previous one.
        this.projectName = projectName;
        this.projectType = projectType;
        this.version = version;
    }

    @Override
    public void configureSpecificIgnore(File projectRoot) throws FesaException {

    }

    @Override
    public void addSingleDirectory(File projectRoot, File directory) throws FesaException {

    }

    @Override
    public void delete(File projectRoot, File directory) {

    }

    @Override
    public List<File> getMissingFiles(File projectRoot) throws FesaException {
        // An empty list, unlike the null returned by the default manager.
        return new ArrayList<File>();
    }

    @Override
    public boolean isUserAuthenticated(File projectRoot, String projectName) {
        // Users are never reported as authenticated.
        return false;
    }

}
