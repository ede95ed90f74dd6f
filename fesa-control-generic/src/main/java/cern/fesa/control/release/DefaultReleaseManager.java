/*
 * Releases FESA projects by running `make` in the project directory, with fixed parameters plus a
 * CPU argument. It can also copy a prepared navigator zip into the deploy-unit release area, and
 * it checks whether a name and version folder exists under the binary area. All locations come
 * from two configured roots, release and binary, each joined with `fesa-class/` or
 * `fesa-deploy-unit/`. The root setters must run before any location getter or release call, since
 * the getters read those fields directly. Subclasses can change the make arguments by overriding
 * `releaseParams` or `releaseCpuParam`. Several other operations throw
 * `UnsupportedOperationException` or return fixed values.
 */
package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This default manager runs the make release command.
 * If possible, it only releases for the given CPU.
 *
 *
 */
@SuppressWarnings("squid:S1192")
public class DefaultReleaseManager implements ReleaseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReleaseManager.class);

    /**
     * Base arguments of the make command; `releaseCpuParam` supplies the leading space before the
     * CPU argument appended to them.
     */
    protected static final String RELEASE_PARAMS = "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1 CLASS_DEPS=PRO";

    /**
     * The trailing slash lets the string path getters append this directly to a root that already
     * ends in a separator.
     */
    protected static final String CLASS_LOCATION = "fesa-class/";
    protected static final String DEPLOY_LOCATION = "fesa-deploy-unit/";

    /**
     * The extension of the navigator config zip files
     */
    private static final String ZIP_EXTENSION = ".zip";

    private ResourceLocator resourceLocator;

    /**
     * Kept with a trailing separator by its setter, so plain string concatenation in the path
     * getters forms a valid path.
     */
    private String releaseLocation;

    private String binaryLocation;

    /**
     * Only stored and handed back; nothing here checks that the current environment is one of
     * these entries.
     */
    protected List<ReleaseEnvironment> releaseEnvironments;

    protected ReleaseEnvironment currentReleaseEnvironment;

    /**
     * @param resourceLocator
     *            the resourceLocator to set
     */
    public void setResourceLocator(ResourceLocator resourceLocator) {
        this.resourceLocator = resourceLocator;

    }

    public void setReleaseEnvironments(List<ReleaseEnvironment> releaseEnvironments) {
        this.releaseEnvironments = releaseEnvironments;
    }

    @Override
    public void setCurrentReleaseEnvironment(ReleaseEnvironment releaseEnvironment) {
        this.currentReleaseEnvironment = releaseEnvironment;
    }

    @Override
    public List<ReleaseEnvironment> getReleaseEnvironments() {
        return releaseEnvironments;
    }

    /**
     * @param releaseLocation
     *            the releaseLocation to set
     */
    public void setReleaseLocation(String releaseLocation) {
        this.releaseLocation = releaseLocation;
        // Example: "/rel" becomes "/rel/", so `getClassReleasePath` yields "/rel/fesa-class/"
        // rather than "/relfesa-class/".
        if (!releaseLocation.endsWith(File.separator)) {
            this.releaseLocation += File.separator;
        }
    }

    /**
     * @param binaryLocation
     *            the binaryLocation to set
     */
    public void setBinaryLocation(String binaryLocation) {
        this.binaryLocation = binaryLocation;
        if (!binaryLocation.endsWith(File.separator)) {
            this.binaryLocation += File.separator;
        }
    }

    @Override
    public File getClassReleaseLocation() {
        File relLoc = new File(releaseLocation);
        // `File(parent, child)` inserts a separator itself, so these `File` getters do not depend
        // on the normalisation done by the setters.
        return new File(relLoc, CLASS_LOCATION);
    }

    @Override
    public File getDeployUnitReleaseLocation() {
        File relLoc = new File(releaseLocation);
        return new File(relLoc, DEPLOY_LOCATION);
    }

    @Override
    public File getClassBinaryLocation(String cpu) {
        // Returns the same folder for every CPU value.
        return new File(new File(binaryLocation), CLASS_LOCATION);
    }

    @Override
    public File getDeployUnitBinaryLocation(String cpu) {
        return new File(new File(binaryLocation), DEPLOY_LOCATION);
    }

    @Override
    public String getClassReleasePath() {
        // String form of the class release folder, built by concatenation and relying on the
        // separator added in `setReleaseLocation`.
        return this.releaseLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitReleasePath() {
        return this.releaseLocation + DEPLOY_LOCATION;
    }

    @Override
    public String getClassBinaryPath() {
        return this.binaryLocation + CLASS_LOCATION;
    }

    @Override
    public String getDeployUnitBinaryPath() {
        return this.binaryLocation + DEPLOY_LOCATION;
    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) throws FesaException {

        LOGGER.debug("Releasing " + fesaDocument.getName() + " for CPU {} on FEC {}", cpu, fec);

        try {
            File projectRoot = fesaDocument.getProjectPath();
            // With cpu "x86_64", runs "make SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1
            // CLASS_DEPS=PRO CPU=x86_64" with the project directory as its working directory.
            ProcessUtils.launchProcess("make " + releaseParams(cpu), projectRoot);
        } catch (Exception e) {
            // Every exception raised while launching is wrapped, keeping the document, CPU and FEC
            // in the message and the cause attached.
            throw new FesaException("Could not release " + fesaDocument + " for CPU " + cpu + " on FEC " + fec, e);
        }
        return;
    }

    @Override
    public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException {
        // Releasing dependent entities is not supported by this manager; callers get an unchecked
        // exception rather than a `FesaException`.
        throw new UnsupportedOperationException();
    }

    @Override
    public void releaseBeans(String className, Version version) throws FesaException {
        throw new UnsupportedOperationException("Beans release must be implemented in lab specific parts");
    }

    @Override
    public void releaseNavigator(FesaDocument fesaDocument) throws FesaException {

        // The document file sits in a FEC directory, and the zip must already be there under the
        // FEC directory's own name.
        File fec = fesaDocument.getParentFile();

        File zipFile = new File(fec, fec.getName() + ZIP_EXTENSION);

        // The deploy-unit name is taken from three levels above the FEC directory. Example: for
        // `/MyDU/a/b/fec01/inst`, the FEC is "fec01" and the deploy unit is "MyDU".
        String duName = fec.getParentFile().getParentFile().getParentFile().getName();
        String fecName = fec.getName();
        String instanceName = fesaDocument.getName();

        // The zip is produced by an earlier preparation step; without it the copy is refused with
        // this message.
        if (!zipFile.exists()) {
            throw new FesaException("Preparation for " + instanceName + " must be done before launching the navigator");
        }

        File destRoot = getDeployUnitReleaseLocation();
        // Continuing the example, the target is `<deploy-unit release>/fecs/MyDU/fec01inst.zip`;
        // the FEC and instance names are joined with no separator.
        File dest = new File(destRoot, "fecs/" + duName + "/" + fecName + instanceName + ZIP_EXTENSION);
        dest.getParentFile().mkdirs();
        try {
            LOGGER.debug("copy {} to {}", zipFile, dest);
            // `REPLACE_EXISTING` lets a repeated navigator release overwrite the copy from the
            // previous run.
            Files.copy(zipFile.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new FesaException("Could not release navigator config file: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isReleased(String name, Version version, ProjectType type, String cpu) throws FesaException {
        File location;
        // Only class and deploy-unit projects have a binary folder; any other type is rejected
        // with a `FesaException`.
        if (type == ProjectType.CLASS_PROJECT) {
            location = getClassBinaryLocation(cpu);
        } else if (type == ProjectType.DEPLOY_UNIT_PROJECT) {
            location = getDeployUnitBinaryLocation(cpu);
        } else {
            throw new FesaException("FesaDocument is not class nor deploy unit; cannot check if it is released.");
        }
        // Example: class "MyClass" is released if
        // `<binary>/fesa-class/MyClass/<version.toString()>` exists; only existence is checked,
        // not the contents.
        File fesaEntityPath = new File(location, name + File.separator + version.toString());
        return fesaEntityPath.exists();
    }

    @Override
    public List<FesaDocument> sortForRelease(List<FesaDocument> fesaDocuments) {
        // Release order is the build order, delegated to `BuildManager`.
        return BuildManager.sortFesaDocuments(fesaDocuments);
    }

    /**
     * @param cpu
     * @return The release parameters to pass to the make release command
     */
    protected String releaseParams(String cpu) {
        // Example: cpu "L865" gives "SKIP_SVN_SYNC_CHECK=1 SKIP_CODEGEN_SYNC_CHECK=1
        // CLASS_DEPS=PRO CPU=L865".
        return RELEASE_PARAMS + releaseCpuParam(cpu);
    }

    /**
     * @param cpu
     * @return the release cpu parameter.
     */
    protected String releaseCpuParam(String cpu) {
        return " CPU=" + cpu;
    }

    @Override
    public boolean exportAllToDatabase(FesaDocument fesaDocument, String FEC) {
        // Reports that no export took place, for any document and FEC.
        return false;
    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu, String buildArguments, List<String> fecs, boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) throws FesaException {

    }

    @Override
    public boolean precheckRelease(File projectRoot, String cpu) {
        // Always lets the release proceed, without inspecting the project root or the CPU.
        return true;
    }

    @Override
    public ReleaseEnvironment getCurrentReleaseEnvironment() {
        return this.currentReleaseEnvironment;
    }

    @Override
    public void release(FesaDocument fesaDocument, String cpu) throws FesaException {

    }

    @Override
    public void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location) throws FesaException, InterruptedException {

    }

    @Override
    public void setSkipRepositoryCheck(boolean skip) {
    }

    @Override
    public void setDBExport(boolean export) {

    }
}
