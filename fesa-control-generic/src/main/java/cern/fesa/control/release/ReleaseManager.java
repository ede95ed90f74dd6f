package cern.fesa.control.release;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Defines the methods to release and check release state in FESA project. The access to the release location (local fs folder, ftp, etc) may vary from an installation to another, so an implementation is necessary.
 *
 *
 */
public interface ReleaseManager {

    /**
     * @return The location where FESA class files are released
     */
    File getClassReleaseLocation();

    /**
     * @return The location where FESA deploy units files are released
     */
    File getDeployUnitReleaseLocation();

    /**
     * @param cpu
     * @return The location where FESA class binaries are released
     */
    File getClassBinaryLocation(String cpu);

    /**
     * @param cpu
     * @return The location where FESA deploy unit binaries are released
     */
    File getDeployUnitBinaryLocation(String cpu);

    /**
     * @return The location where FESA class files are released, as a string
     */
    String getClassReleasePath();

    /**
     * @return The location where FESA deploy unit files are released, as a string
     */
    String getDeployUnitReleasePath();

    /**
     * @return The location where FESA class binaries are released, as a string
     */
    String getClassBinaryPath();

    /**
     * @return The location where FESA deploy unit binaries are released, as a string
     */
    String getDeployUnitBinaryPath();

    /**
     * @return the available release environments
     */
    List<ReleaseEnvironment> getReleaseEnvironments();

    /**
     * @return the current release environment.
     */
    ReleaseEnvironment getCurrentReleaseEnvironment();

    /**
     * @param level
     *            The release environment to set
     */
    void setCurrentReleaseEnvironment(ReleaseEnvironment level);


    /**
     * Shortest release overload: only the document and the CPU are given. No build arguments, FEC
     * list, real-time or timing-script options are passed, so any such settings come from the
     * implementation. The overloads below take them explicitly. Throws FesaException when the
     * release cannot be done.
     */
    void release(FesaDocument fesaDocument, String cpu) throws FesaException;

    /**
     * Release of a FESA entity for the given CPU
     *
     * @param fesaDocument
     *            the class or deploy-unit to release
     * @param cpu
     *            the CPU for which the class or deploy-unit is released
     * @param fec
     *            the FEC for which the class or deploy-unit is released
     * @throws FesaException
     */
    void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) throws FesaException;


    /**
     * Release of a FESA entity for the given CPU
     *
     * @param fesaDocument
     *            the class or deploy-unit to release
     * @param cpu
     *            the CPU for which the class or deploy-unit is released
     * @param fecs
     *            the FECs for which the class or deploy-unit is released
     * @throws FesaException
     */
    void release(FesaDocument fesaDocument, String cpu, String buildArguments, List<String> fecs, boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) throws FesaException;

    /**
     * Release all dependent entities
     *
     * @param fesaDocuments
     *            list of documents to release
     * @param cpusSets
     *            set of CPUs to which the documents should be released
     * @param releaseAllCpusOfClasses
     *            whether all CPUs of the class should be released or only the ones on which the deploy-unit using it is mapped
     * @throws FesaException
     */
    void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean releaseAllCpusOfClasses) throws FesaException;

    /**
     * Release beans-xml dependent entities
     *
     * @param className
     *            class name string
     * @param version
     *            class version
     * @throws FesaException
     */
    void releaseBeans(String className, Version version) throws FesaException;

    /**
     * Put the config files for the navigator in the dist area
     *
     * @param fesaDocument
     * @throws FesaException
     */
    void releaseNavigator(FesaDocument fesaDocument) throws FesaException;

    /**
     * Check if the FESA entity with specified name and version is released to the release location on the given CPU
     *
     * @param name
     * @param version
     * @param type
     * @param cpu
     * @return true if is released.
     * @throws FesaException if the entity is neither a class nor a deploy unit
     */
    boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException;

    /**
     * Sorts FesaDocuments for correct release:
     * <ul>
     * <li>Deploy unit after class</li>
     * </ul>
     *
     * @param fesaDocuments
     * @return Sorted list of fesadocuments
     */
    List<FesaDocument> sortForRelease(List<FesaDocument> fesaDocuments);

    /**
     * Export all the documents to the database.
     *
     * @param fesaDocument
     * @param fec
     * @return true if all exported successfully
     */
    boolean exportAllToDatabase(FesaDocument fesaDocument, String fec);

    /**
     * Helper method to ensure a successful release
     *
     * @param projectRoot
     * @param cpu
     * @return true if everything is ok to proceed
     */
    boolean precheckRelease(File projectRoot, String cpu);

    /**
     * Copies the FEX zip file of the deploy unit for the given FEC to the given location
     *
     * @param deployUnit
     * @param fec
     * @param location
     * @throws FesaException
     * @throws InterruptedException
     */
    void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location) throws FesaException, InterruptedException;

    /**
     * During project release, the svn check can be skipped with this call.
     *
     * @param skip
     */
    void setSkipRepositoryCheck(boolean skip);

    /**
     * Set database export parameter for deploy units
     *
     * @param dbImport
     */
    void setDBExport(boolean dbImport);

}
