/*
 * Delivers FESA classes and deploy-units from the workspace to shared export folders and sets up
 * FECs to run them. release routes classes to deliverClass, and deploy-units or an instance's
 * parent deploy-unit to deliverDeployUnit. Both first run the repository, tag, synchronization,
 * compilation and database steps, chosen by the release environment name and the LabParameters
 * flags. Deploy-unit delivery then installs files under a per-FEC NFS folder, fills the binary
 * repository, publishes FEX zips and rewrites the NFSINIT links. Collaborators arrive through the
 * setters and must be set before a release; the navigator manager is static and shared.
 */
package cern.fesa.control.release;

import cern.fesa.control.build.BuildManager;
import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.deploymentSystem.DSConfigResult;
import cern.fesa.control.deploymentSystem.DSConfigurationXMLAPI;
import cern.fesa.control.deploymentSystem.DSDeployUnit;
import cern.fesa.control.navigator.NavigatorManager;
import cern.fesa.control.repository.LabRepositoryManager;
import cern.fesa.control.repository.RepositoryManager;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.synchronization.Synchronizer;
import cern.fesa.control.utils.LabUtils;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DeployUnitHeader;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.type.ProjectType;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.process.ProcessUtils;
import cern.fesa.utils.service.ServiceLocator;
import cern.fesa.utils.string.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Only x86_64 deploy-units get an installation here; for other CPUs a deploy-unit delivery runs
 * the checks and then returns without copying anything. The release environment is read from the
 * inherited currentReleaseEnvironment.
 */
public class LabReleaseManager extends DefaultReleaseManager {
	/**
	 * Accepts C++ header files (*.h).
	 *
	 */
	private class HeaderFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// Only the file name's suffix is tested, and the test is case-sensitive: "Device.h"
			// passes, while "Device.H" and "Device.hpp" do not. Directories are not excluded, so a
			// folder whose name ends in ".h" would also be accepted.
			String fileName = pathname.getName();
			if (fileName.endsWith(".h")) {
				return true;
			}
			return false;
		}
	};
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LabReleaseManager.class);
	private static final LabUtils LAB_UTILS = ServiceLocator.getService(LabUtils.class);
	/**
	 * Glued straight after the build target in compileSourcecode, with no space in between. Any
	 * separator between the target and "CPU=" must therefore already be part of the string
	 * returned by buildManager.getMakeTargetBuild().
	 */
	private final static String CPU_PARAMETER = "CPU="; //$NON-NLS-1$
	private final static String BUILD_COMMAND = "make "; //$NON-NLS-1$
	/**
	 * Passed unchanged to LabUtils.makeFileExecutable for each installed deploy-unit binary and
	 * each copied manual start script, both in the FEC folder and in the binary repository.
	 */
	private final static String EXECUTABLE_PATTERN = "777"; //$NON-NLS-1$
	/**
	 * These four names are compared with ReleaseEnvironment.getName() and with the deploy-unit
	 * header state. Development adds the "-d" folder suffix. Production forces every check.
	 * "inUse" is linked like Production on the FEC, but it does not force the checks.
	 */
	private final static String TEST = "Development"; //$NON-NLS-1$
	private final static String INT = "Integration"; //$NON-NLS-1$
	private final static String PRO = "Production"; //$NON-NLS-1$
	private final static String SEMIPRO = "inUse"; //$NON-NLS-1$
	private final Version ATOMIC_RELEASE_VERSION = Version.createVersionNoCheck(5, 0, 1);
	/**
	 * Both timing links live in the FEC's NFSINIT folder. A custom timing script removes both of
	 * them, then recreates only the first, pointing at the chosen script.
	 */
	private final static String TIMING_SYM_LINK_NAME = "20_timing"; //$NON-NLS-1$
	private final static String TIMING_RTE_SYM_LINK_NAME = "20_timing-rte"; //$NON-NLS-1$
	/**
	 * Public and static, so a change made anywhere affects every later documentation upload.
	 * ${className} is replaced per class: for class Foo the file looked up is Foo.html.
	 */
	public static String FESA_HTML_DOC_NAME = "${className}.html"; //$NON-NLS-1$

	// manager objects, set through the setters
	private Synchronizer synchronizer;
	/**
	 * The managers below stay null until their setters run. buildManager is used by
	 * compileSourcecode, repositoryManager by the repository check, tagging and uploads, and
	 * dataBaseManager by every export.
	 */
	private BuildManager buildManager;
	/**
	 * upload2Server casts this to LabRepositoryManager to read credentials, so documentation
	 * upload works only when that subclass is injected.
	 */
	private RepositoryManager repositoryManager;
	private DataBaseManager dataBaseManager;
	/**
	 * Static, so the last setFexManager call on any instance replaces it for all instances.
	 * copyDeployUnitFEXzipFile dereferences it for each instance file.
	 */
	private static NavigatorManager fexManager;
	/**
	 * Only the x86_64 deploy-unit path uses it. The first entry of getAllFrameworkLocations() is
	 * the base of the workspace-side configuration and message paths, so that list must not be
	 * empty.
	 */
	private ResourceLocator resourceLocator;

	public void setResourceLocator(ResourceLocator resourceLocator){
		this.resourceLocator = resourceLocator;
	}
	
	public void setDefaultSynchronizer(Synchronizer synchronizer) {
		this.synchronizer = synchronizer;
	}

	public void setBuildManager(BuildManager buildManager) {
		this.buildManager = buildManager;
	}

	public void setRepositoryManager(RepositoryManager repositoryManager) {
		this.repositoryManager = repositoryManager;
	}

	public void setDataBaseManager(DataBaseManager dataBaseManager) {
		this.dataBaseManager = dataBaseManager;
	}

	/**
	 * Writes the static field through an instance setter, so injecting into one manager changes
	 * what every LabReleaseManager uses.
	 */
	public void setFexManager(NavigatorManager fexManager) {
		LabReleaseManager.fexManager = fexManager;
	}

	@Override
	public File getClassBinaryLocation(String cpu) {
		// Returns null for every cpu: this manager reports no class binary folder to the inherited
		// contract.
		return null;
	}

	@Override
	public File getDeployUnitBinaryLocation(String cpu) {
		return null;
	}

	/**
	 * The delivery methods call getName() on this value without a null check, so an environment
	 * must be set before any release.
	 */
	public ReleaseEnvironment getCurrentReleaseEnvironment() {
		return currentReleaseEnvironment;
	}

	@Override
	public boolean precheckRelease(File projectRoot, String cpu) {
		boolean precheck = true;

		try {
			ProcessUtils.launchProcess("make check_and_create_release_basefolder " + releaseParams(cpu), projectRoot);
		} catch (Exception e) {
			LOGGER.info("Could not check if release is possible for " + projectRoot.getAbsolutePath(), e);//$NON-NLS-1$
			precheck = false;
		}

		return precheck;
	}

	/**
	 * Manages the deployment of a FESA document (class or deploy-unit) on one FEC.
	 */
	@Override
	public void release(FesaDocument fesaDocument, String cpu, String buildArguments, String fec, boolean RTusage,
			boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions)
					throws FesaException {
		FesaEntity entity = fesaDocument.read();
		String projectName = entity.getName();
		Version version = entity.getVersion();
		ProjectType type = null;

		// A version equal to "DEV" ends the call after a single log line. Nothing is delivered and
		// no exception reaches the caller.
		if(!version.equals("DEV")) { //$NON-NLS-1$
			LOGGER.info("Release {}, version {} ", projectName, version.toString());//$NON-NLS-1$

			if(entity instanceof DesignClass) {
				type = ProjectType.CLASS_PROJECT;
			} else if(entity instanceof DeployUnit) {
				type = ProjectType.DEPLOY_UNIT_PROJECT;
			} else if (entity instanceof InstantiationClass) {
				// when we get an instance wrapped in a document
				// we deliver its parent deploy-unit
				type = ProjectType.DEPLOY_UNIT_PROJECT;
				// An instance document is resolved to its deploy-unit by the deploy-unit-name
				// element. For the name MyDU the file read is <projectPath>/src/MyDU.deploy, which
				// is then delivered and the method returns. When the element is missing, type
				// stays DEPLOY_UNIT_PROJECT and the instance document itself goes on to the
				// switch.
				InstantiationClass i = (InstantiationClass) entity;
				Node n = i.getSingleElement("//instantiation-unit/information/deploy-unit-name");
				if (n != null) {
					projectName = n.getTextContent();
					File path = fesaDocument.getProjectPath();
					FesaDocument fd = new FesaDocument(new File(path.getAbsolutePath() + "/src/" + projectName + ".deploy"));
					entity = fd.read();	
					LOGGER.info("Release {}, version {} ", projectName, version.toString());//$NON-NLS-1$
					deliverDeployUnit(fd, cpu, fec, RTusage, useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
					return;
				}
			} else {
				throw new FesaException("File " + fesaDocument.getName()+" is neither a class nor a deploy-unit. No delivery foreseen.");//$NON-NLS-1$
			}

			// type is non-null here, because every branch above either sets it, returns or throws.
			// The default branch therefore only logs for other ProjectType constants.
			switch(type) {
			case CLASS_PROJECT:
				deliverClass(fesaDocument, cpu);
				break;
			case DEPLOY_UNIT_PROJECT:
				deliverDeployUnit(fesaDocument, cpu, fec, RTusage, useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
				break;
			default:
				LOGGER.info("Deployment: File " + fesaDocument.getName()+" is neither a class nor a deploy-unit. No delivery foreseen.");//$NON-NLS-1$
				break;
			}
		} else {
			LOGGER.info("No official delivery allowed for DEV versions of FESA software.");//$NON-NLS-1$
		}
	}

	/**
	 * Manages the deployment of a FESA document (class or deploy-unit) on several FECs.
	 *
	 * The checks (repository, DB, build) are performed once for all FECs.
	 */
	@Override
	public void release(FesaDocument fesaDocument, String cpu, String buildArguments, List<String> fecs,
			boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions)
					throws FesaException {
		// Same routing as the single-FEC release. Deploy-units and instance-wrapped deploy-units
		// go to the list variant of deliverDeployUnit, which runs the repository, build and class
		// database steps once and then installs per FEC.
		FesaEntity entity = fesaDocument.read();
		String projectName = entity.getName();
		Version version = entity.getVersion();
		ProjectType type = null;

		if(!version.equals("DEV")) { //$NON-NLS-1$
			LOGGER.info("Release {}, version {} ", projectName, version.toString());//$NON-NLS-1$

			if(entity instanceof DesignClass) {
				type = ProjectType.CLASS_PROJECT;
			} else if(entity instanceof DeployUnit) {
				type = ProjectType.DEPLOY_UNIT_PROJECT;
			} else if (entity instanceof InstantiationClass) {
				// when we get an instance wrapped in a document
				// we deliver its parent deploy-unit
				type = ProjectType.DEPLOY_UNIT_PROJECT;
				InstantiationClass i = (InstantiationClass) entity;
				Node n = i.getSingleElement("//instantiation-unit/information/deploy-unit-name");
				if (n != null) {
					projectName = n.getTextContent();
					File path = fesaDocument.getProjectPath();
					FesaDocument fd = new FesaDocument(new File(path.getAbsolutePath() + "/src/" + projectName + ".deploy"));
					entity = fd.read();	
					LOGGER.info("Release {}, version {} ", projectName, version.toString());//$NON-NLS-1$
					FesaEntity e = fd.read();
					DeployUnit du = (DeployUnit) e;
					// check options
					ReleaseEnvironment rEnv = getCurrentReleaseEnvironment();
					// The list variant of the checks also exports one instance per FEC to the
					// database, before the installation for the listed FECs starts.
					checkAndPerformDeliveryOptions(fd, rEnv.getName(), cpu, fecs);
					deliverDeployUnit(fd, cpu, fecs, RTusage, useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
					return;
				}
			} else {
				throw new FesaException("File " + fesaDocument.getName()+ " is neither a class nor a deploy-unit. No delivery foreseen.");//$NON-NLS-1$
			}

			switch(type) {
			case CLASS_PROJECT:
				deliverClass(fesaDocument, cpu);
				break;
			case DEPLOY_UNIT_PROJECT:
				deliverDeployUnit(fesaDocument, cpu, fecs, RTusage, useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
				break;
			default:
				LOGGER.info("Deployment: File " + fesaDocument.getName()+" is neither a class nor a deploy-unit. No delivery foreseen.");//$NON-NLS-1$
				break;
			}
		} else {
			LOGGER.info("No official delivery allowed for DEV versions of FESA software.");//$NON-NLS-1$
		}

	}

	/**
	 * Release of a FESA class
	 * @param fesaDocument
	 * @param cpu
	 * @return true if class was successfully delivered, false if not
	 * @throws FesaException 
	 */
	private boolean deliverClass(FesaDocument fesaDocument, String cpu) throws FesaException {
		// Publishes a class in four steps: XML files, header folders, generated-code headers and
		// the static library, all under /common/export/fesa/fesa-equipment/<class>/<version>. Any
		// exception leaves the earlier copies in place.
		boolean delivered = false;
		try {
			LOGGER.info("Delivering FESA class "+fesaDocument.getName());
			// The document is expected at <projectRoot>/src/<name>.design, so going up two parents
			// gives the project root. For example, /ws/Foo/src/Foo.design gives /ws/Foo.
			File projectRoot = fesaDocument.getParentFile().getParentFile();
			FesaEntity entity = fesaDocument.read();
			// A second DEV guard, this time on the framework version. It returns false without
			// delivering and without an exception.
			if (entity.getFesaVersion().equals("DEV")) {
				LOGGER.info("No official delivery allowed for DEV versions of FESA software.");//$NON-NLS-1$
				return false;
			}
			DesignClass fesaClass = (DesignClass)entity;

			ReleaseEnvironment rEnv = getCurrentReleaseEnvironment();
			String state = rEnv.getName();

			if (state.equals(SEMIPRO)) {
				LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");//$NON-NLS-1$
			} 
			// Repository check, tag, synchronization and compilation run before the database
			// export. A FesaException from any of them aborts the method before a single file is
			// copied.
			checkAndPerformDeliveryOptions(fesaDocument, state, cpu);
			performDatabaseChecks(fesaDocument, state, cpu);

			// time to deliver !
			LOGGER.info("Delivering files of {}.", fesaClass.getName());//$NON-NLS-1$
			// -- all entities
			List<File> classFiles = new ArrayList<File>();
			// -- class parameters for the path templates
			HashMap<String, String> parameters = new HashMap<String, String>();
			// These keys fill the ${...} templates below. For class Foo, whose version prints as
			// 1.2.0, the XML folder becomes /common/export/fesa/fesa-equipment/Foo/1.2.0.
			parameters.put("CLASS_NAME", fesaClass.getName());//$NON-NLS-1$
			parameters.put("CPU", cpu);//$NON-NLS-1$
			parameters.put("CLASS_VERSION", fesaClass.getVersion()+"");//$NON-NLS-1$
			parameters.put("STATE", state);//$NON-NLS-1$
			// class XML files
			String xmlDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}", parameters);//$NON-NLS-1$
			File xmlDirectory = LabUtils.createDirectoryRecursively2(xmlDirectoryPath);
			try {
				// Pauses five seconds before the folder's existence is tested below. An
				// interruption is only logged and delivery continues.
				Thread.sleep(5000);
			} catch (Exception e) {
				LOGGER.error("Error creating directory {} : {}", xmlDirectoryPath, e.getMessage());
			}
			// -- starting with class and XML generated files
			classFiles.add(new File(projectRoot + File.separator+ "src"+ File.separator+fesaClass.getName()+".design"));//$NON-NLS-1$
			classFiles.add(new File(projectRoot + File.separator+ "generated"+File.separator+"xml"+File.separator+fesaClass.getName()+"InheritedView.xml"));//$NON-NLS-1$
			classFiles.add(new File(projectRoot + File.separator+ "generated"+File.separator+"xml"+File.separator+fesaClass.getName()+"SchedulingView.xml"));//$NON-NLS-1$
			if(xmlDirectory.exists()) {
			LabUtils.copyFiles(classFiles.toArray(new File[classFiles.size()]), xmlDirectory);
			} else {
				LOGGER.info("Directory {} does not exist.", xmlDirectory.getAbsolutePath());//$NON-NLS-1$
			}


			// 2nd, C++ subdirectories with header files
			// e.g. src/<class>/RealTime/*.h -> fesa-equipment/<class>/<version>/include/<class>/RealTime
			String includeDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}/include", parameters);//$NON-NLS-1$
			// Appending the class name nests the headers one level deeper. For Foo 1.2.0 the
			// result is .../Foo/1.2.0/include/Foo, so client code includes them as
			// Foo/<subfolder>/X.h.
			includeDirectoryPath = includeDirectoryPath + File.separator  + fesaClass.getName();
			File includeDirectory =LabUtils.createDirectoryRecursively2(includeDirectoryPath);
			List<String> includeDirectories = new ArrayList<String>();
			includeDirectories.add("Common");//$NON-NLS-1$
			includeDirectories.add("RealTime");//$NON-NLS-1$
			includeDirectories.add("Server");//$NON-NLS-1$
			HeaderFilter filter = new HeaderFilter(); 
			
			// For each of Common, RealTime and Server, src/<class>/<sub> is scanned. A missing
			// local folder yields null from listFiles and is skipped. The destination is created
			// with mkdir only when headers exist, which relies on includeDirectory already being
			// there because mkdir does not create parents.
			for(String s : includeDirectories) {
				File tmp = new File(includeDirectory.getAbsolutePath()  + File.separator + s);
				File localTmp = new File(projectRoot + File.separator+ "src"+File.separator+fesaClass.getName() + File.separator + s); //$NON-NLS-1$
				File[] headerFiles = localTmp.listFiles(filter);
				if(headerFiles != null && headerFiles.length >0 ) {
					if (!tmp.exists()) {
						tmp.mkdir();
						LOGGER.info(tmp.getAbsolutePath() + " created."); //$NON-NLS-1$
					}
					if (tmp.exists()) {
						LabUtils.copyFiles(headerFiles,tmp);
					}
				}
			}
			// 3rd, headers of the generated code folder generated/cpp/<class>/GeneratedCode/*.h
			// -> fesa-equipment/<class>/<version>/include/<class>/GeneratedCode
			String generatedCodeFolder = projectRoot + File.separator + "generated"+ File.separator+"cpp"+File.separator+ fesaClass.getName() + File.separator + "GeneratedCode"; //$NON-NLS-1$
			File tmp = new File(includeDirectory.getAbsolutePath() + File.separator + "GeneratedCode");//$NON-NLS-1$
			if (!tmp.exists()) {
				tmp.mkdir();
				LOGGER.info(tmp.getAbsolutePath() + " created."); //$NON-NLS-1$
			}
			File localTmp = new File(generatedCodeFolder);
			File[] headerFiles = localTmp.listFiles(filter);
			if(headerFiles != null && headerFiles.length >0 ) {
				LabUtils.copyFiles(headerFiles, tmp);
			}

			// 4th, store library in export folder
			String libDirectoryPath = StringUtils.replaceParameters("/common/export/fesa/fesa-equipment/${CLASS_NAME}/${CLASS_VERSION}", parameters);//$NON-NLS-1$

			File libDirectory =LabUtils.createDirectoryRecursively2(libDirectoryPath);
			classFiles.clear();
			classFiles.add(new File(projectRoot.getAbsolutePath() + File.separator + "build"+ File.separator +"lib" + File.separator+	cpu + File.separator + "libfesa-class-" + fesaClass.getName() + ".a")); //$NON-NLS-1$ //$NON-NLS-2$
			LabUtils.copyFiles(classFiles.toArray(new File[classFiles.size()]), libDirectory);
			delivered = true;
			return delivered;
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
			e.printStackTrace();
			throw e;
		} catch(Exception e){
			String message = "Error during release of "+fesaDocument.getName();//$NON-NLS-1$
			LOGGER.error(message);
			if (e instanceof NullPointerException) {
				throw new FesaException(message);
			}
			throw e;
		}
	}

	/**
	 * Upload operational documentation to the server
	 * 
	 * @return false; the upload results are only logged
	 */
	private boolean uploadOperationalDocumentation(DeployUnit deployUnit) {
		boolean uploaded = false;
		try {
			// Works only for a header state of "Production"; any other state returns false without
			// uploading anything. The state is read from the deploy-unit itself, not from the
			// release environment.
			DeployUnitHeader fesaDeployUnitHeader = deployUnit.getHeader();
			String state = fesaDeployUnitHeader.getState();
			IWorkspace workspace = null;
			// ResourcesPlugin.getWorkspace() fails when no Eclipse workspace is running, as in the
			// command-line tool. In that case documentation upload is skipped with a logged error
			// and delivery carries on.
			try {
				workspace = ResourcesPlugin.getWorkspace();
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
				LOGGER.error("The FESA CLI tool can't upload operational documentation to the web server."); //$NON-NLS-1$
				return false;
			}

			if(state.equals("Production")) { //$NON-NLS-1$
				List<DesignClassHeader> fesaClasses = deployUnit.getClasses();
				for(DesignClassHeader c : fesaClasses) {
					// locate html file of class in the workspace
					LOGGER.info("Locate class documentation for "+c.getName());
					// For a workspace root /ws and class Foo, the file sought is
					// /ws/Foo/docs/Foo.html. A missing file is reported in the log and in a
					// message, but it does not stop the loop or the delivery.
					String pathDoc = workspace.getRoot().getLocation().toOSString() + File.separator + c.getName() + File.separator + "docs" + File.separator;//$NON-NLS-1$
					File docDirectory = new File(pathDoc);
					HashMap<String, String> replacements = new HashMap<String, String>();
					replacements.put("className", c.getName());//$NON-NLS-1$
					String classDocFileName = StringUtils.replaceParameters(FESA_HTML_DOC_NAME, replacements);
					File classHTMLDocFile = new File(docDirectory.getAbsolutePath() + File.separator  + classDocFileName);
					if(classHTMLDocFile.exists()) {
						String path2ClassDocFile =  docDirectory.getAbsolutePath() + File.separator  + classDocFileName;
						// Upload
						if (upload2Server(path2ClassDocFile, true)) {
							// The target base comes from the system property fesa.doc.url, or from
							// the built-in default when that property is unset. The file name is
							// appended to it.
							LOGGER.info("Upload of "+path2ClassDocFile+" to "+System.getProperty("fesa.doc.url", "https://webdav.example/dav/fesa/classes/")+" successful.");//$NON-NLS-1$ //$NON-NLS-2$
						} else {
							LOGGER.error("Upload of "+path2ClassDocFile+" to "+System.getProperty("fesa.doc.url", "https://webdav.example/dav/fesa/classes/")+" not successful.");//$NON-NLS-1$
						}
					} else {
						String errorMsg = "HTML documentation for operational class " + c.getName() +" is not existing. Please provide HTML documentation."; //$NON-NLS-1$ //$NON-NLS-2$
						LOGGER.error(errorMsg);
						LabUtils.showMessage(errorMsg, "Hint", "Error"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					}
				}		
			}
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
		}
		return uploaded;
	}

	/**
	 * Two modes. With bDelete false it sends a PUT of the file's text and succeeds on 200 or 201.
	 * With bDelete true it sends a DELETE, logs the status, and then calls itself once with false,
	 * so the result is that of the PUT. An IOException shows a Swing error dialog and returns
	 * false.
	 */
	public boolean upload2Server(String path2File, boolean bDelete) {
		OutputStreamWriter w;
		HttpsURLConnection conn = null;
		URL urlf;
		File uploadFile = new File(path2File);
		try {
			// Read login and password from RepositoryManager
			final String linuxLogin = ((LabRepositoryManager)repositoryManager).getCredentialProvider().getUserName();
			final String linuxPassword = ((LabRepositoryManager)repositoryManager).getCredentialProvider().getPassword();
			urlf = new URL(System.getProperty("fesa.doc.url", "https://webdav.example/dav/fesa/classes/") + uploadFile.getName());
			conn = (HttpsURLConnection) urlf.openConnection();
			// Authenticator.setDefault replaces the JVM-wide default authenticator, so these
			// credentials also answer authentication challenges for other connections in the
			// process. The explicit Authorization header below sends them up front as well.
			Authenticator.setDefault (new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication (linuxLogin,linuxPassword.toCharArray());
				}
			});
			if (!bDelete) {
				conn.setRequestMethod("PUT"); //$NON-NLS-1$
				conn.setRequestProperty("Authorization", getBasicAuthenticationEncoding(linuxLogin, linuxPassword)); //$NON-NLS-1$
				conn.setDoOutput(true);
				// The writer uses the platform default charset. The body is whatever readFile
				// returns, which is an empty string if the file could not be read.
				w = new OutputStreamWriter(conn.getOutputStream());
				w.write(readFile(path2File));
				w.flush();
				w.close();
				int status = conn.getResponseCode();
				LOGGER.info("Upload result: " + conn.getResponseMessage());//$NON-NLS-1$
				if (status == 200 || status == 201) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream())); 
					String line = "";  
					// The response body is read to the end and discarded before disconnecting;
					// only the status code decides the result.
					while ((line = reader.readLine()) != null) {}  
					reader.close();
					conn.disconnect();
					LOGGER.info("Upload status OK / CREATED received");
					return true;
				} else {
					LOGGER.error("Upload of documentation to webdav server failed: " + status); //$NON-NLS-1$
					return false;
				}
			} else {
				if (!bDelete) {
					return true;
				}
				conn.setRequestMethod("DELETE"); //$NON-NLS-1$
				conn.setRequestProperty("Authorization", getBasicAuthenticationEncoding(linuxLogin, linuxPassword)); //$NON-NLS-1$
				conn.setDoOutput(true);
				w = new OutputStreamWriter(conn.getOutputStream());
				w.write(readFile(path2File));
				w.flush();
				w.close();
				int status = conn.getResponseCode();
				LOGGER.info("Upload result: " + conn.getResponseMessage());//$NON-NLS-1$
				// Only 204 is logged as a successful deletion. Any other status, including 404 for
				// a file that is not on the server yet, is logged as an error, and the upload
				// proceeds anyway.
				if (status == 204) { 
					LOGGER.info("Previous version deleted from webdav server. Uploading new version...");
				} else {
					LOGGER.error("Deletion of documentation on webdav server not possible: " + status + ". Uploading new version..."); //$NON-NLS-1$
				}
				// This recursion is at most one level deep, because the false branch never calls
				// upload2Server again.
				return upload2Server(path2File, false); // Upload new version again without deleting before
			}
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(null, "Error uploading documentation file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);//$NON-NLS-1$
			LOGGER.error(ex.getMessage());
			return false;
		} catch (FesaException fe) {
			LOGGER.error(fe.getMessage());
			return false;
		}

	}


	/**
	 * helper method
	 * @param username
	 * @param password
	 * @return the Basic scheme with the Base64 encoded "username:password"
	 */
	private static String getBasicAuthenticationEncoding(String username, String password) {
		// Builds the HTTP Basic header value: "user" and "pw" give "user:pw", which encodes to
		// "Basic dXNlcjpwdw==". getBytes uses the platform charset, so non-ASCII credentials
		// encode according to that setting.
		String userPassword = username + ":" + password;//$NON-NLS-1$
		return "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes());
	}


	/**
	 * Any read failure is logged and turned into an empty string, so callers cannot tell an
	 * unreadable file from an empty one.
	 */
	private static String readFile( String path2File ) {
		try {
			return FileUtils.readFile(new File(path2File));
		} catch(Exception e) {
			LOGGER.error(e.getMessage());
			return "";//$NON-NLS-1$
		}
	}

	/**
	 * Release of a FESA deploy-unit for one FEC: repository and database checks, source code
	 * synchronization and compilation, installation of binary, instance and configuration files
	 * on NFS, filling of the binary repository and configuration of the FEC environment.
	 *
	 * @param fesaDocument
	 * @param cpu
	 * @param fec
	 * @return true if the deploy-unit was delivered
	 * @throws FesaException
	 */
	private boolean deliverDeployUnit(FesaDocument fesaDocument, String cpu, String fec, boolean RTusage,
			boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions)
					throws FesaException {
		// Runs the checks for this single FEC first: the repository and build steps, the class or
		// deploy-unit database export, and the export of the FEC's first instance. A FesaException
		// from these propagates before any file is touched.
		boolean delivered = false;
		File projectRoot = fesaDocument.getParentFile().getParentFile();
		FesaEntity entity = fesaDocument.read();
		DeployUnit fesaDeployUnit = (DeployUnit) entity;
		ReleaseEnvironment rEnv = getCurrentReleaseEnvironment();
		String state = rEnv.getName();
		// FEC data is taken from <projectPath>/src/test/<fec>. The folder's name is later reused
		// as the NFS subfolder, so the installation path mirrors the test folder name.
		File fecFolder = new File(fesaDocument.getProjectPath() + File.separator+ "src" + File.separator + "test" + File.separator + fec);

		if (state.equals(SEMIPRO)) {
			LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");
		} 
		try {
			LOGGER.info("Delivering FESA deploy-unit {} for FEC {}...", fesaDocument.getName(), fec);
			// repository check
			checkAndPerformDeliveryOptions(fesaDocument, state, cpu);
			performDatabaseChecks(fesaDocument, state, cpu);
			performDatabaseChecksInstances(fesaDocument, state, cpu, fec);
		} catch (FesaException e) {
			throw e;
		}

		// Installation runs only for cpu "x86_64". For any other value the method returns false
		// after the checks, without copying anything.
		if(cpu.equals("x86_64")) {//$NON-NLS-1$
			String installationFolderOnNFS = "/common/export/fesa/local";//$NON-NLS-1$
			String pathToBinaryInworkspace = projectRoot + File.separator+ "build" + File.separator+ "bin" + File.separator+cpu;
			List<File> res = resourceLocator.getAllFrameworkLocations();
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("FESA_VERSION", fesaDeployUnit.getFesaVersion().toString()); //$NON-NLS-1$
			// With a first framework location of /opt/fesa and a FESA version printing as 7.0.0,
			// this gives /opt/fesa/7.0.0/. Under a /home/ path or for a dev framework version,
			// resourcesGSI/ is appended.
			String pathToFESAConfigurationFiles = res.get(0).getAbsolutePath()+StringUtils.replaceParameters("/${FESA_VERSION}/", parameters);
			if(pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) { //$NON-NLS-1$
				pathToFESAConfigurationFiles = pathToFESAConfigurationFiles + "resourcesGSI/";
			}
			// Message files come from the global etc/fesa/<version> folder by default. For /home/
			// or dev frameworks, the core and lab message folders switch to the framework's
			// resources/ and resourcesGSI/ subfolders.
			String pathToFESAMessageFilesCore = StringUtils.replaceParameters("/common/export/fesa/global/etc/fesa/${FESA_VERSION}", parameters);//$NON-NLS-1$
			String pathToFESAMessageFilesGSI = pathToFESAMessageFilesCore;
			if(pathToFESAConfigurationFiles.contains("/home/") || fesaDeployUnit.getFesaVersion().isDev()) { //$NON-NLS-1$
				pathToFESAMessageFilesGSI = res.get(0).getAbsolutePath()+StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)+"resourcesGSI/";
				pathToFESAMessageFilesCore = res.get(0).getAbsolutePath()+StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)+"resources/" ;
			}

			List<String> binFileNames = new ArrayList<String>();

			// Each executable type maps to a suffix: server to _S, mixed to _M and rt to _R. An
			// unknown type reuses the previous suffix, or "" at the start. For ["server","rt"] the
			// names are Foo_S and Foo_R, and extension ends as "_R", which then selects the start
			// scripts.
			List<String> execs = fesaDeployUnit.getExecutables();
			String extension = ""; //$NON-NLS-1$
			for (String exe : execs) {
				switch (exe) {
				case "server": //$NON-NLS-1$
					extension = "_S"; //$NON-NLS-1$
					break;
				case "mixed": //$NON-NLS-1$
					extension = "_M"; //$NON-NLS-1$
					break;
				case "rt": //$NON-NLS-1$
					extension = "_R"; //$NON-NLS-1$
					break;
				default:
					break;
				}
				binFileNames.add(fesaDeployUnit.getName() + extension);
			}

			// A DEV_FEC marker file in the FEC test folder forces the development suffix even for
			// Integration or Production. For FEC fec01 and unit Foo in Development the target is
			// /common/export/fesa/local/fec01/Foo-d.
			File fecState = new File(fecFolder.getAbsolutePath()+File.separator+"DEV_FEC");//$NON-NLS-1$
			try {
				String p = installationFolderOnNFS + File.separator+ fecFolder.getName();
				p = p + File.separator+ fesaDeployUnit.getName();
				if (state.equals(TEST) || fecState.exists()) {
					p = p + "-d";
					LOGGER.error("The deploy-unit {} will be released as development version. It will NOT be automatically launched by the daemon during reboot of the FEC {}.", fesaDeployUnit.getName(), fec);
				}
				File folder = LabUtils.createDirectoryRecursively2(p);
				// Pauses five seconds before testing that the folder exists. A missing folder
				// raises a FesaException that points to group membership and permissions.
				Thread.sleep(5000);
				if(!folder.exists()){
					LOGGER.error("Directory {} could not be created.",folder);
					LOGGER.info("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions on folder {}.", folder);
					throw new FesaException("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions.");
				} else {
					LabUtils.changeGroupTo(folder, LabParameters.INSTALL_GROUP, true);
					Thread.sleep(1000);
					// For FESA 3.0.0 and later, the configuration path is reset to the global
					// etc/fesa/<version> folder before copying. The same reset path is then handed
					// to releaseToBinaryRepository. Older versions copy no configuration into the
					// FEC folder here.
					if (fesaDeployUnit.getFesaVersion().greaterOrEqual(new Version("3.0.0"))) {
						pathToFESAConfigurationFiles = "/common/export/fesa/global/etc/fesa/"+fesaDeployUnit.getFesaVersion().toString();//$NON-NLS-1$
						copyConfigurationFiles(state, pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI, p);
					}
					// instance
					String instancePath = fecFolder.getAbsolutePath()+File.separator + "DeviceData_" + fesaDeployUnit.getName() + ".instance";//$NON-NLS-1$
					// The FEC's DeviceData_Foo.instance is installed as Foo.instance next to the
					// binary.
					LabUtils.copyFile(instancePath,  p + File.separator  + fesaDeployUnit.getName() + ".instance");//$NON-NLS-1$
					// binaries, also filling the binary repository
					for(String binFileName : binFileNames) {
						String binaryPath = pathToBinaryInworkspace + File.separator + binFileName;
						LabUtils.copyFile(binaryPath,  p + File.separator  + fesaDeployUnit.getName());
						releaseToBinaryRepository(fecFolder, binaryPath, fesaDeployUnit, pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI);
					}
					LabUtils.makeFileExecutable(p + File.separator  + fesaDeployUnit.getName(), EXECUTABLE_PATTERN);
					// update the FEC versions text file
					LAB_UTILS.editFECversionsTextFile(fesaDocument, cpu, fec);
					copyDeployUnitManualStartScript64(fecFolder, p, extension);
					// Preparations for copying zipped fex file
					String fecDataDirectory = "/common/fesadata/data" + File.separator + fec;//$NON-NLS-1$
					File fecDataDir = new File(fecDataDirectory);
					if (!fecDataDir.exists()) {
						LabUtils.createDirectoryRecursively2(fecDataDirectory);
					} else {
						LOGGER.info("FEC data directory {} exists.", fecDataDirectory);
					}
					// Prepares FEX files for every instance file in the FEC test folder and copies
					// the resulting zip files to the web folder. This needs the static fexManager
					// to be set.
					copyDeployUnitFEXzipFile(fesaDocument, fecFolder, "/common/usr/fesa/htdocs/fex");//$NON-NLS-1$
					uploadOperationalDocumentation(fesaDeployUnit);
					// remove persistent data files of the deploy-unit
					String persistentDataFolder = "/common/fesadata/data/${FEC}/development/fesa-data";//$NON-NLS-1$
					parameters.put("FEC", fec);//$NON-NLS-1$
					persistentDataFolder = StringUtils.replaceParameters(persistentDataFolder, parameters);
					File pFolder = new File(persistentDataFolder);
					File[] pFile = pFolder.listFiles();
					if (pFile != null) {
						for(File f : pFile) {
							if(f.getName().startsWith(fesaDeployUnit.getName())) {
								f.delete();
								LOGGER.info("Persistent data file {} removed.", f.getAbsolutePath());
							}
						}
					}
					// Configure environment (test/integration/operational)
					if (state.equals(SEMIPRO)) {
						LOGGER.info("Semi-productive release. Configures FEC for working in productive environment.");
					} else if (state.equals(TEST)) {
						LOGGER.info("Development release. Configures FEC for working in test environment.");
					} else if (state.equals(INT)) {
						LOGGER.info("Integration system release. Configures FEC for working in integration environment.");
					} else if (state.equals(PRO)) {
						LOGGER.info("Operational release. Configures FEC for working in productive environment.");
					}
					// Link setup swallows its own failures in most cases, so a successful delivery
					// does not guarantee that the FEC links were changed.
					configureFECforDirectoryServerUsage(fec, state, RTusage, useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
					delivered = true;
				}
			} catch (FesaException e) {
				LOGGER.error(e.getMessage());
				delivered = false;
				throw e;
			} catch (InterruptedException e) {
				LOGGER.error(e.getMessage());
				LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");//$NON-NLS-1$
				delivered = false;
				throw new FesaException(e.getMessage(), e);
			} catch (Exception e) {
				String message = "Errors during release of "+fesaDeployUnit.getName();//$NON-NLS-1$
				LOGGER.error(message);
				delivered = false;
				if (e instanceof NullPointerException) {
					throw new FesaException(message);
				}
				LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");//$NON-NLS-1$
				throw new FesaException(e.getMessage());
			}
		} 
		return delivered;
	}

	/**
	 * Release of a FESA deploy-unit for several FECs; the checks are performed once.
	 *
	 * @param fesaDocument
	 * @param cpu
	 * @param fecs
	 * @return true if the deploy-unit was delivered
	 * @throws FesaException
	 */
	private boolean deliverDeployUnit(FesaDocument fesaDocument, String cpu, List<String> fecs, boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) throws FesaException {
		// The repository, tag, synchronization, compilation and class database steps run once,
		// followed by one instance export per FEC. The installation loop then repeats the
		// single-FEC steps for each FEC. The first failure rethrows and stops the remaining FECs.
		boolean delivered = false;

		File projectRoot = fesaDocument.getParentFile().getParentFile();
		FesaEntity entity = fesaDocument.read();
		DeployUnit deployUnit = (DeployUnit) entity; 
		ReleaseEnvironment rEnv = getCurrentReleaseEnvironment(); 
		String state = rEnv.getName();

		try {
			LOGGER.info("Delivering FESA deploy-unit {} for several FECs...perform checks once.", fesaDocument.getName());
			// repository check, DB check...
			checkAndPerformDeliveryOptions(fesaDocument, state, cpu, fecs);
		} catch (FesaException e) {
			throw e;
		}

		// Each FEC gets its own test folder, install folder, instance file, data cleanup and
		// NFSINIT links. The compiled binaries from the single build are shared by all of them.
		for (String fec : fecs) {
			File fecFolder = new File(fesaDocument.getProjectPath() + File.separator+ "src" + File.separator + "test" + File.separator + fec);

			if (state.equals(SEMIPRO)) {
				LOGGER.info("Semi-productive release. Skipping repository check and DB export if disabled in the FESA preferences.");
			} 

			if(cpu.equals("x86_64")) {//$NON-NLS-1$
				String installationFolderOnNFS = "/common/export/fesa/local";//$NON-NLS-1$
				String pathToBinaryInworkspace = projectRoot + File.separator+ "build" + File.separator+ "bin" + File.separator+cpu;
				List<File> res = resourceLocator.getAllFrameworkLocations();
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("FESA_VERSION", deployUnit.getFesaVersion().toString()); //$NON-NLS-1$
				String pathToFESAConfigurationFiles = res.get(0).getAbsolutePath()+StringUtils.replaceParameters("/${FESA_VERSION}/", parameters);
				if(pathToFESAConfigurationFiles.contains("/home/") || deployUnit.getFesaVersion().isDev()) { //$NON-NLS-1$
					pathToFESAConfigurationFiles = pathToFESAConfigurationFiles + "resourcesGSI/";
				}
				String pathToFESAMessageFilesCore = StringUtils.replaceParameters("/common/export/fesa/global/etc/fesa/${FESA_VERSION}", parameters);//$NON-NLS-1$
				String pathToFESAMessageFilesGSI = pathToFESAMessageFilesCore;
				if(pathToFESAConfigurationFiles.contains("/home/") || deployUnit.getFesaVersion().isDev()) { //$NON-NLS-1$
					pathToFESAMessageFilesGSI = res.get(0).getAbsolutePath()+StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)+"resourcesGSI/";
					pathToFESAMessageFilesCore = res.get(0).getAbsolutePath()+StringUtils.replaceParameters("/${FESA_VERSION}/", parameters)+"resources/" ;
				}

				List<String> binFileNames = new ArrayList<String>();

				List<String> execs = deployUnit.getExecutables();
				String extension = ""; //$NON-NLS-1$
				for (String exe : execs) {
					switch (exe) {
					case "server": //$NON-NLS-1$
						extension = "_S"; //$NON-NLS-1$
						break;
					case "mixed": //$NON-NLS-1$
						extension = "_M"; //$NON-NLS-1$
						break;
					case "rt": //$NON-NLS-1$
						extension = "_R"; //$NON-NLS-1$
						break;
					default:
						break;
					}
					binFileNames.add(deployUnit.getName() + extension);
				}

				File fecState = new File(fecFolder.getAbsolutePath()+File.separator+"DEV_FEC");//$NON-NLS-1$
				try {
					String p = installationFolderOnNFS + File.separator+ fecFolder.getName();
					p = p + File.separator+ deployUnit.getName();
					// As in the single-FEC variant, Development or a DEV_FEC marker in this FEC's
					// folder installs to <unit>-d. This is decided per FEC, so a list can mix both
					// kinds of folder.
					if (state.equals(TEST) || fecState.exists()) {
						p = p + "-d";
						LOGGER.error("The deploy-unit {} will be released as development version. It will NOT be automatically launched by the daemon during reboot of the FEC {}.", deployUnit.getName(), fec);
					}
					File folder = LabUtils.createDirectoryRecursively2(p);
					Thread.sleep(5000);
					if(!folder.exists()){
						LOGGER.error("Deploy-unit directory {} could not be created.",folder);
						LOGGER.info("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions on folder {}.", folder);
						throw new FesaException("Please make sure you are a member of Linux user group 'fesa' and have the appropriate permissions.");
					} else {
						LabUtils.changeGroupTo(folder, LabParameters.INSTALL_GROUP, true);
						Thread.sleep(1000);
						if (deployUnit.getFesaVersion().greaterOrEqual(new Version("3.0.0"))) {
							pathToFESAConfigurationFiles = "/common/export/fesa/global/etc/fesa/"+deployUnit.getFesaVersion().toString();//$NON-NLS-1$
							copyConfigurationFiles(state, pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI, p);
						}
						// instance
						String instancePath = fecFolder.getAbsolutePath()+File.separator + "DeviceData_" + deployUnit.getName() + ".instance";//$NON-NLS-1$
						LabUtils.copyFile(instancePath,  p + File.separator  + deployUnit.getName() + ".instance");//$NON-NLS-1$
						// binaries, also filling the binary repository
						for(String binFileName : binFileNames) {
							String binaryPath = pathToBinaryInworkspace + File.separator + binFileName;
							LabUtils.copyFile(binaryPath,  p + File.separator  + deployUnit.getName());
							releaseToBinaryRepository(fecFolder, binaryPath, deployUnit, pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI);							
						}
						LabUtils.makeFileExecutable(p + File.separator  + deployUnit.getName(), EXECUTABLE_PATTERN);
						// update the FEC versions text file
						LAB_UTILS.editFECversionsTextFile(fesaDocument, cpu, fec);
						copyDeployUnitManualStartScript64(fecFolder, p, extension);
						// Preparations for copying zipped fex file
						String fecDataDirectory = "/common/fesadata/data" + File.separator + fec;//$NON-NLS-1$
						File fecDataDir = new File(fecDataDirectory);
						if (!fecDataDir.exists()) {
							LabUtils.createDirectoryRecursively2(fecDataDirectory);
						} else {
							LOGGER.info("FEC data directory {} exists.", fecDataDirectory);
						}
						copyDeployUnitFEXzipFile(fesaDocument, fecFolder, "/common/usr/fesa/htdocs/fex");//$NON-NLS-1$
						uploadOperationalDocumentation(deployUnit);
						// remove persistent data files of the deploy-unit
						String persistendataFolder = "/common/fesadata/data/${FEC}/development/fesa-data";//$NON-NLS-1$
						parameters.put("FEC", fec);//$NON-NLS-1$
						persistendataFolder = StringUtils.replaceParameters(persistendataFolder, parameters);
						File pFolder = new File(persistendataFolder);
						File[] pFile = pFolder.listFiles();
						if (pFile != null) {
							for(File f : pFile) {
								if(f.getName().startsWith(deployUnit.getName())) {
									f.delete();
									LOGGER.info("Persistent data file {} removed.", f.getAbsolutePath());
								}
							}
						}
						// Configure environment (test/integration/operational)
						if (state.equals(SEMIPRO)) {
							LOGGER.info("Semi-productive release. Configures FEC for working in productive environment.");
						} else if (state.equals(TEST)) {
							LOGGER.info("Development release. Configures FEC for working in test environment.");
						} else if (state.equals(INT)) {
							LOGGER.info("Integration system release. Configures FEC for working in integration environment.");
						} else if (state.equals(PRO)) {
							LOGGER.info("Operational release. Configures FEC for working in productive environment.");
						}
						configureFECforDirectoryServerUsage(fec, state, RTusage, useCustomTimingScript, customTimingScriptPath, useComfortFunctions);
						delivered = true;
					}
				} catch (FesaException e) {
					LOGGER.error(e.getMessage());
					delivered = false;
					throw e;
				} catch (InterruptedException e) {
					LOGGER.error(e.getMessage());
					LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");//$NON-NLS-1$
					delivered = false;
					throw new FesaException(e.getMessage(), e);
				} catch (Exception e) {
					String message = "Errors during release of "+deployUnit.getName();//$NON-NLS-1$
					LOGGER.error(message);
					delivered = false;
					if (e instanceof NullPointerException) {
						throw new FesaException(message);
					}
					LabUtils.showMessage(e.getMessage(), "Delivery Error", "Error");//$NON-NLS-1$
					throw new FesaException(e.getMessage());
				}
			} 
		}

		// This reflects only the last FEC processed. With an empty list, or a cpu other than
		// x86_64, it stays false.
		return delivered;
	}

	/**
	 * Repository check, tag creation, source code synchronization and compilation,
	 * depending on the release state and the expert preferences.
	 *
	 * @param fesaDocument
	 * @throws FesaException
	 */
	private void checkAndPerformDeliveryOptions(FesaDocument fesaDocument, String state, String cpu) throws FesaException {
		// Production forces the repository check, tag creation, synchronization and compilation
		// whatever the flags say. Other states run each step only if its LabParameters flag does
		// not disable it. The order matters: the repository is checked before tagging, and the
		// code is synchronized before it is compiled.
		try {
			if (state.equals(PRO)) {
				LOGGER.info("Operational release of {}. Expert preferences will be ignored.", fesaDocument.getName());
			}
			LOGGER.trace("Check repository check option: " + !LabParameters.DONT_CHECK_REPOSITORY);
			if (state.equals(PRO)) {
				checkRepository(fesaDocument);
			} else if (!LabParameters.DONT_CHECK_REPOSITORY) {
				checkRepository(fesaDocument);
			} else {
				LOGGER.info("Repository check is turned off in the expert preferences for non-operational FESA software.");
			}

			// Tags are created only for Production releases, and only after the repository check
			// has passed.
			if (state.equals(PRO)) {
				createTag(fesaDocument);
			}

			LOGGER.info("Delivering "+fesaDocument.getName());

			// synchronize code
			LOGGER.trace("Synchronize source code option: " + !LabParameters.DONT_GENERATE_SOURCES);
			if (state.equals(PRO)) {
				synchronizeSourcecode(fesaDocument);
			} else if (!LabParameters.DONT_GENERATE_SOURCES) {
				synchronizeSourcecode(fesaDocument);
			} else {
				LOGGER.info("Synchronization of source code is turned off in the expert preferences for non-operational FESA software.");
			}

			// compile
			LOGGER.trace("Compile source code option: " + !LabParameters.DONT_COMPILE_SOURCES);
			if (state.equals(PRO)) {
				compileSourcecode(fesaDocument, cpu);
			} else if (!LabParameters.DONT_COMPILE_SOURCES) {
				compileSourcecode(fesaDocument, cpu);
			} else {
				LOGGER.info("Compilation of source code is turned off in the expert preferences for non-operational FESA software.");
			}

		} catch (FesaException e) {
			throw e;
		}
	}

	/**
	 * Exports the class or deploy-unit to the database, depending on the release state and the expert preferences.
	 *
	 * @param fesaDocument
	 * @throws FesaException
	 */
	private void performDatabaseChecks(FesaDocument fesaDocument, String state, String cpu) throws FesaException {
		// In Production a failed export throws and aborts the delivery. In other states with
		// EXPORT_TO_DATABASE set, a failure is only logged. With the flag off, nothing is
		// exported.
		try {
			LOGGER.trace("Export to database option (class/deploy-unit): " + !LabParameters.EXPORT_TO_DATABASE);
			if (state.equals(PRO)) {
				dataBaseManager.export(fesaDocument, cpu);
			} else if (LabParameters.EXPORT_TO_DATABASE) {
				try {
					dataBaseManager.export(fesaDocument, cpu);
				} catch (FesaException e) {
					LOGGER.error(e.getMessage());
					// a failed export does not stop a non-operational delivery
				}
			} else {
				LOGGER.info("Export to database skipped. Option is turned off in the expert preferences for non-operational FESA software.");
			}

		} catch (FesaException e) {
			throw e;
		}
	}

	/**
	 * Exports the first instance file of the FEC to the database, depending on the release state and the expert preferences.
	 *
	 * @param fesaDocument
	 * @throws FesaException
	 */
	private void performDatabaseChecksInstances(FesaDocument fesaDocument, String state, String cpu, String fec) throws FesaException {
		try {
			LOGGER.trace("Export to database option (instance): " + !LabParameters.EXPORT_TO_DATABASE);
			// Runs for Production or when EXPORT_TO_DATABASE is set, and only for deploy-units.
			// Only the first file returned by findInstanceFiles for the FEC folder is exported.
			// Export failures are logged, even in Production.
			if (state.equals(PRO) || LabParameters.EXPORT_TO_DATABASE) {
				FesaEntity entity = fesaDocument.read();
				// check if provided fesaDocument is actually a deploy-unit
				if (entity instanceof DeployUnit){
					String projectName = entity.getName();
					File fecDirectory = null;
					// A failure to locate the FEC folder ends the instance export quietly; the
					// delivery continues.
					try {
						fecDirectory = LabUtils.getFECDirectory(projectName, fec);
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
						LOGGER.error("The FESA CLI tool can't export device instances to the FESA database during deploy-unit design export.");//$NON-NLS-1$
						return;
					}

					if(fecDirectory != null) {
						List<File> instances = LabUtils.findInstanceFiles(fecDirectory);
						if(instances.size()>0) {
							FesaDocument instanceDoc = new FesaDocument(instances.get(0));
							FesaEntity entityI = instanceDoc.read();
							if (entityI instanceof InstantiationClass) {
								try {
									LOGGER.info("");
									dataBaseManager.export(instanceDoc);
									LOGGER.info("");
								} catch (FesaException e) {
									LOGGER.error("Instance {} NOT exported to database.", instanceDoc.getName());
									LOGGER.error(e.getMessage());
								}
							}
						}
					}	
				}
			}

		} catch (FesaException e) {
			throw e;
		}
	}

	/**
	 * Runs checkAndPerformDeliveryOptions and performDatabaseChecks once, then performDatabaseChecksInstances for each fec of the provided list
	 *
	 * @param fesaDocument
	 * @throws FesaException
	 */
	private void checkAndPerformDeliveryOptions(FesaDocument fesaDocument, String state, String cpu, List<String> fecs) throws FesaException {
		// The repository, build and class/deploy-unit export steps run once. The per-FEC instance
		// export then repeats for each listed FEC, but only when the document is a deploy-unit.
		checkAndPerformDeliveryOptions(fesaDocument, state, cpu);
		performDatabaseChecks(fesaDocument, state, cpu);
		FesaEntity entity = fesaDocument.read();
		if (entity instanceof DeployUnit){
			for (String fec : fecs) {
				performDatabaseChecksInstances(fesaDocument, state, cpu, fec);
			}
		}
	}

	private void checkRepository(FesaDocument fesaDocument) throws FesaException {

		// A null document is only logged, so the check passes without an exception.
		if(fesaDocument == null) {
			LOGGER.error("No fesa document for repository check."); //$NON-NLS-1$
			return;
		}

		File projectRoot = fesaDocument.getParentFile().getParentFile();
		FesaEntity entity = fesaDocument.read();
		String projectName = entity.getName();
		ProjectType type = null;
		// type stays null when the document is neither a design class nor a deploy-unit, and it is
		// passed on that way.
		if(fesaDocument.isDesignClass()) {
			type=ProjectType.CLASS_PROJECT ;
		}
		else if(fesaDocument.isDeployUnit()) {
			type=ProjectType.DEPLOY_UNIT_PROJECT;
		}

		if(!repositoryManager.isProjectWorkingCopy(projectRoot, type)) {
			LOGGER.error("Not under version control: "+projectName); //$NON-NLS-1$
			throw new FesaException("(Operational) FESA project " + projectName + " is not under version control."); //$NON-NLS-1$
		} else {

			// Any file reported by projectStatus counts as not under version control. Each one is
			// logged before a single FesaException fails the release.
			List<File> files = repositoryManager.projectStatus(projectRoot);
			if(files.size()>0) {
				for(File f : files) {
					LOGGER.error("Not under version control: "+f.getAbsolutePath()); //$NON-NLS-1$
				}
				throw new FesaException("(Operational) FESA project " + projectName+" contains files that are not under version control.");//$NON-NLS-1$
			}
		}
	}

	@SuppressWarnings("unused")
	private void synchronizeSourcecode(FesaDocument fesaDocument) throws FesaException {

		if(fesaDocument == null) {
			LOGGER.error("No fesa document for source code synchronization."); //$NON-NLS-1$
			return;
		}

		try {
			File projectRoot = fesaDocument.getParentFile().getParentFile();
			FesaEntity entity = fesaDocument.read();
			String projectName = entity.getName();
			LOGGER.info("Synchronize source code of {} in {}", projectName, projectRoot);//$NON-NLS-1$

			// The false argument is passed through to the synchronizer unchanged.
			synchronizer.synchronize(fesaDocument, false);      

		} catch (FesaException e) {
			throw e;
		}  

	}

	@SuppressWarnings("unused")
	private void compileSourcecode(FesaDocument fesaDocument, String cpu)  throws FesaException {  

		if(fesaDocument == null) {
			LOGGER.error("No fesa document for source code compilation."); //$NON-NLS-1$
			return;
		}

		FesaEntity entity = fesaDocument.read();
		String projectName = entity.getName();

		try {

			LOGGER.info("Cleaning build directories of "+projectName);
			// Runs "make <clean target>" and then the build in the project root. A thrown runtime,
			// interruption or I/O exception becomes a FesaException with only the message.
			ProcessUtils.launchProcess(BUILD_COMMAND+buildManager.getMakeTargetClean(), fesaDocument.getParentFile().getParentFile());

			LOGGER.info("Compiling source code of "+ projectName);
			String options = buildManager.getBuildOptions();
			int nbThreads = buildManager.getNumberOfThreads();
			// With 8 threads, a build target of "all " and cpu x86_64, this gives "make -j 8 all
			// CPU=x86_64 " followed by the build options.
			String buildCommand = "make -j "+nbThreads+" " + buildManager.getMakeTargetBuild() + CPU_PARAMETER + cpu +" "+ options; 
			ProcessUtils.launchProcess(buildCommand , fesaDocument.getParentFile().getParentFile());
		} catch (RuntimeException | InterruptedException | IOException e) { 
			LOGGER.error(e.getMessage(), e.fillInStackTrace());
			throw new FesaException(e.getMessage());
		}
	}

	/**
	 * Returns whether the tag already existed, and creates it only when it did not. Any exception
	 * from the repository manager is wrapped in a FesaException. The project root here comes from
	 * getProjectPath(), not from the file's parent folders.
	 */
	private boolean createTag(FesaDocument fesaDocument)  throws FesaException {

		if(fesaDocument == null) {
			LOGGER.error("No fesa document for tag creation."); //$NON-NLS-1$
			return false;
		}

		File projectRoot = fesaDocument.getProjectPath();
		FesaEntity entity = fesaDocument.read();
		String projectName = entity.getName();
		Version version = entity.getVersion();

		ProjectType type = null;

		if(entity instanceof DesignClass) {
			type = ProjectType.CLASS_PROJECT;
		} else if(entity instanceof DeployUnit) {
			type = ProjectType.DEPLOY_UNIT_PROJECT;
		} else {
			throw new FesaException("File " + fesaDocument.getName() + " is neither a class nor a deploy-unit"); //$NON-NLS-1$
		}

		try {
			final boolean tagExists = repositoryManager.doesTagExist(projectRoot, type, version);
			if(!tagExists) {
				repositoryManager.createTag(projectRoot, type, version.toString());
			}
			return tagExists;
		} catch (Exception e) {
			throw new FesaException("Could not create tag for " + fesaDocument, e); //$NON-NLS-1$
		}
	}

	private void copyDeployUnitManualStartScript64(File fec, String location, String extension) {

		// fec must be an existing directory, because its listing is iterated without a null check.
		// A null location is not tolerated either, since isEmpty is called on it.
		if(fec == null || location.isEmpty()) {
			LOGGER.error("Parameter not provided."); //$NON-NLS-1$
			return;
		}
		File[] files = fec.listFiles();

		for(File f : files) {
			// Matches files named startManually_*.sh that contain the suffix. With "_S",
			// startManually_Foo_S.sh is copied but startManually_Foo_R.sh is not. An empty suffix
			// matches every such script.
			if(f.isFile() && f.getName().startsWith("startManually_") && f.getName().endsWith(".sh") && f.getName().contains(extension)) { //$NON-NLS-1$ //$NON-NLS-2$
				String startScriptAtDestination = location + File.separator + f.getName();
				try {
					LabUtils.copyFile(f.getAbsolutePath(), location);
				} catch (Exception e) {
					LOGGER.error("Error while copying start script to {}.", location);
				} 
				// The executable mode is applied at the destination even when the copy above
				// failed and was only logged.
				LabUtils.makeFileExecutable(startScriptAtDestination, EXECUTABLE_PATTERN);
			}
		}
	}

	/**
	 * Prepares the FEX files of all instances of the FEC and copies the resulting zip files to the given location.
	 * 
	 * @param deployUnit
	 * @param fec FEC folder
	 * @param location destination folder
	 * @throws InterruptedException
	 */
	public void copyDeployUnitFEXzipFile(FesaDocument deployUnit, File fec, String location)
			throws FesaException, InterruptedException {
		// A null deploy-unit or FEC, or an empty location, is only logged. A null location string
		// throws, because isEmpty is called on it.
		if (deployUnit == null || fec == null || location.isEmpty()) {
			LOGGER.error("Parameter not provided."); //$NON-NLS-1$
			return;
		}
		File[] files = fec.listFiles();
		for (File f : files) {
			LOGGER.trace("File found in {}: {}", fec.getName(), f.getName());//$NON-NLS-1$
			if (f.isFile() && f.getName().endsWith(".instance")) {//$NON-NLS-1$
				FesaDocument instance = new FesaDocument(f.getAbsolutePath());
				// Each instance is prepared in turn, with a two-second pause after each one before
				// the next is handled.
				fexManager.prepare(instance);
				Thread.sleep(2000);
			}
		}
		// The folder is listed again so that zip files produced during preparation are seen. A
		// copy failure on one zip is logged and the remaining zips are still copied.
		files = fec.listFiles();
		for (File f : files) {
			LOGGER.trace("File found in {}: {}", fec.getName(), f.getName());//$NON-NLS-1$
			if (f.isFile() && f.getName().endsWith(".zip")) {//$NON-NLS-1$
				try {
					LabUtils.copyFile(f.getAbsolutePath(), location);
				} catch (Exception e) {
					LOGGER.error("Error while copying FEX zip file to {}.", location);
				}
			}
		}
	}

	/**
	 * Exports in order: each class design at <class path>/src/<Name>.design with cpu x86_64, then
	 * the deploy-unit, then src/test/<fec>/DeviceData_<unit>.instance. The first FesaException
	 * returns false and leaves the later items unexported. The document must be a deploy-unit,
	 * since the cast is not guarded.
	 */
	public boolean exportAllToDatabase(FesaDocument fesaDocument, String fec) {
		try {
			FesaEntity entity = fesaDocument.read();
			DeployUnit fesaDeployUnit = (DeployUnit) entity;
			File fecFolder = new File(fesaDocument.getProjectPath() + File.separator+ "src" + File.separator + "test" + File.separator + fec);
			List<DesignClassHeader> classes = fesaDeployUnit.getClasses(); 
			for(DesignClassHeader fesaClass : classes) {

				LOGGER.info("Exporting FESA class {}, ({}) to database.", fesaClass.getName(), fesaClass.getVersion().toString());//$NON-NLS-1$
				FesaDocument d = new FesaDocument(fesaClass.getPath() + File.separator+ "src" + File.separator + fesaClass.getName() +  ".design");//$NON-NLS-1$

				dataBaseManager.export(d, "x86_64");//$NON-NLS-1$
			}
			LOGGER.info("Exporting FESA deploy-unit {}, ({}) to database.", fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());//$NON-NLS-1$
			LOGGER.info("Exporting FESA deploy-unit {}, ({}) to database.", fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());//$NON-NLS-1$
			dataBaseManager.export(fesaDocument, "x86_64");//$NON-NLS-1$

			String instanceFile =  fecFolder.getAbsolutePath()+File.separator+"DeviceData_" + fesaDeployUnit.getName() + ".instance";//$NON-NLS-1$
			FesaDocument i = new FesaDocument(instanceFile );
			LOGGER.info("Exporting FESA instance "+i.getName() + ", (for deploy-unit {} ({})) to database.", fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());//$NON-NLS-1$

			dataBaseManager.export(i);

		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Does a design file, an instance file &amp; a deploy unit name contain the subset keyword? Load files to search or take the ones available?
	 * @param fesaDocument
	 * @return
	 */
	private boolean checkSubsets(FesaDocument fesaDocument) {
		boolean b = false;
		try {
			FesaEntity entity = fesaDocument.read();

			// A class counts as having subsets when getSubsetNames() is non-empty.
			if (entity instanceof DesignClass) {
				DesignClass d =  (DesignClass) entity;

				return !(d.getSubsetNames().isEmpty());  

			} else if ((entity instanceof DeployUnit)) {
				DeployUnit fesaDeployUnit = (DeployUnit) entity;

				List<DesignClassHeader> classes = fesaDeployUnit.getClasses(); 
				for(DesignClassHeader fesaClass : classes) {
					 b = !(getSubsets(fesaClass).isEmpty());
				}
			} else if ((entity instanceof InstantiationClass)) {
				InstantiationClass i =  (InstantiationClass) entity;
				// TODO udpate to factor out the subset instances like in Multiplexer READER
				List<Node> l = i.getNodes("instantiation-unit/classes/*/device-instance/configuration/subset");//$NON-NLS-1$
				b =  !(l.isEmpty());
			}		 
			return b;
		} catch (FesaException e) {
			LOGGER.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Reads <path>/src/<Name>.design for the header. Any failure, including a document that is not
	 * a design class, is logged and yields null rather than an empty set.
	 */
	SortedSet<String> getSubsets(DesignClassHeader designHeader) {

		try {
			String path = designHeader.getPath();
			FesaDocument d = new FesaDocument(path + File.separator+ "src" + File.separator + designHeader.getName() +  ".design");//$NON-NLS-1$
			DesignClass design = (DesignClass) d.read();
			SortedSet<String> subsets = design.getSubsetNames();
			return subsets;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}		
		return null;
	}

	/**
	 * Creates the symbolic links in the NFSINIT directory of the FEC that select the FESA environment,
	 * the custom timing script and the comfort functions.
	 */
	private void configureFECforDirectoryServerUsage(String fecName, String environment, boolean RTusage, boolean useCustomTimingScript, String customTimingScriptPath, boolean useComfortFunctions) {
		// An empty FEC name or environment makes this a no-op. Unknown environment names change no
		// environment link, but the timing and comfort links are still handled.
		if(fecName.isEmpty() || environment.isEmpty()) {
			return;
		}

		String fecDirectoryBasePath = "/common/export/nfsinit/"; //$NON-NLS-1$
		String fecDirectoryPath = fecDirectoryBasePath + fecName;
		String symbolicLinkNameDev = "50_fesa_dev"; //$NON-NLS-1$
		String symbolicLinkNameInt = "50_fesa_int"; //$NON-NLS-1$
		String symbolicLinkNamePro = "50_fesa"; //$NON-NLS-1$
		String symbolicLinkNameProOLD = "50_fesa_pro"; //$NON-NLS-1$
		String fesa_environment_script_dev = "../global/fesa_64bit_dev_environment"; //$NON-NLS-1$
		String fesa_environment_script_int = "../global/fesa_64bit_int_environment"; //$NON-NLS-1$
		String fesa_environment_script_pro = "../global/fesa_64bit_pro_environment"; //$NON-NLS-1$
		String fesa_environment_script_dev_noRT = "../global/fesa_64bit_dev"; //$NON-NLS-1$
		String fesa_environment_script_int_noRT = "../global/fesa_64bit_int"; //$NON-NLS-1$
		String fesa_environment_script_pro_noRT = "../global/fesa_64bit_pro"; //$NON-NLS-1$
		String comfortFunctions_link = "60_cscofe"; //$NON-NLS-1$
		String comfortFunctions_script = "../global/cscofe"; //$NON-NLS-1$

		// Create NFSINIT directory in case it does not exist
		File fecDirectoryNFSinit = new File(fecDirectoryPath);
		if(!fecDirectoryNFSinit.exists()) {

			try {
				LabUtils.createDirectoryRecursively2(fecDirectoryPath);

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					LOGGER.error(e.getMessage());
				}

			} catch (NullPointerException e) {
				LOGGER.warn("Directory {} could not be created, probably due to missing access rights in {}.", fecDirectoryPath, fecDirectoryBasePath);
			} catch (Exception e) {
				LOGGER.warn("Directory {} could not be created: {}", fecDirectoryPath, e.getMessage());
			}
		}

		if(fecDirectoryNFSinit.exists()) {

			// Each known environment first removes all four 50_ links, so exactly one remains
			// afterwards. The targets are relative: 50_fesa in /common/export/nfsinit/fec01 with
			// RT enabled resolves to /common/export/nfsinit/global/fesa_64bit_pro_environment.
			switch(environment) {

			case TEST:
				try {
					LOGGER.info("Removing symbolic link for usage of operational/integration environment {} in {}.", symbolicLinkNamePro, fecDirectoryPath);//$NON-NLS-1$
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameInt);
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);	
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);	

					LOGGER.info("Creating symbolic link for usage of development/test environment {} in {}.", symbolicLinkNameDev, fecDirectoryPath);//$NON-NLS-1$
					if(RTusage) {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_dev, symbolicLinkNameDev);
						LOGGER.info("RT functionality is enabled. (Script {} is used.)",  fesa_environment_script_dev);//$NON-NLS-1$
					} else {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_dev_noRT, symbolicLinkNameDev);
						LOGGER.info("RT functionality is disabled. (Script {} is used.)",  fesa_environment_script_dev_noRT);//$NON-NLS-1$
					}
					LOGGER.info("Development/test environment will be used on FEC {}.", fecName);//$NON-NLS-1$
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
				}
				break;

			case INT:
				try {
					LOGGER.info("Removing symbolic link for usage of test/operational environment {} in {}.", symbolicLinkNamePro, fecDirectoryPath);//$NON-NLS-1$
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameInt);
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);	
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);	

					LOGGER.info("Creating symbolic link for usage of integration environment {} in {}.", symbolicLinkNameInt, fecDirectoryPath);//$NON-NLS-1$
					if(RTusage) {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_int, symbolicLinkNameInt);
						LOGGER.info("RT functionality is enabled. (Script {} is used.)",  fesa_environment_script_int);//$NON-NLS-1$
					} else {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_int_noRT, symbolicLinkNameInt);
						LOGGER.info("RT functionality is disabled. (Script {} is used.)",  fesa_environment_script_int_noRT);//$NON-NLS-1$
					}
					LOGGER.info("Integration environment will be used on FEC {}.", fecName);//$NON-NLS-1$
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
				}
				break;

			// Production and inUse create the same link and script. Unlike the Development and
			// Integration cases, they catch only IOException and InterruptedException, so other
			// exceptions propagate to the caller.
			case PRO:
				try {
					LOGGER.info("Removing symbolic link for usage of development/integration environment {} in {}.", symbolicLinkNameDev, fecDirectoryPath);//$NON-NLS-1$
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameInt);
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);	
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);	

					LOGGER.info("Creating symbolic link for usage of productive/operational environment {} in {}.", symbolicLinkNamePro, fecDirectoryPath);//$NON-NLS-1$
					if(RTusage) {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro, symbolicLinkNamePro);
						LOGGER.info("RT functionality is enabled. (Script {} is used.)",  fesa_environment_script_pro);//$NON-NLS-1$
					} else {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro_noRT, symbolicLinkNamePro);
						LOGGER.info("RT functionality is disabled. (Script {} is used.)",  fesa_environment_script_pro_noRT);//$NON-NLS-1$
					}
					LOGGER.info("Productive/operational environment will be used on FEC {}.", fecName);//$NON-NLS-1$
				} catch (IOException  | InterruptedException e) {
					LOGGER.error(e.getMessage());
				}
				break;

			case SEMIPRO:
				try {
					LOGGER.info("Removing symbolic link for usage of development environment {} in {}.", symbolicLinkNameDev, fecDirectoryPath);//$NON-NLS-1$
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameDev);	
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameInt);
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNamePro);	
					LabUtils.removeSymbolicLink(fecDirectoryPath, symbolicLinkNameProOLD);	

					LOGGER.info("Creating symbolic link for usage of productive/operational environment {} in {}.", symbolicLinkNamePro, fecDirectoryPath);//$NON-NLS-1$
					if(RTusage) {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro, symbolicLinkNamePro);
						LOGGER.info("RT functionality is enabled. (Script {} is used.)",  fesa_environment_script_pro);//$NON-NLS-1$
					} else {
						LabUtils.createSymbolicLink(fecDirectoryPath, fesa_environment_script_pro_noRT, symbolicLinkNamePro);
						LOGGER.info("RT functionality is disabled. (Script {} is used.)",  fesa_environment_script_pro_noRT);//$NON-NLS-1$
					}
					LOGGER.info("Productive/operational environment will be used on FEC {}.", fecName);//$NON-NLS-1$
				} catch (IOException  | InterruptedException e) {
					LOGGER.error(e.getMessage());
				}
				break;

			default:
				break;

			}

			// Requires both the flag and a non-empty path. Both timing links are removed, then
			// after a five-second pause 20_timing is pointed at the given path exactly as
			// supplied.
			if(useCustomTimingScript) {
				if(!customTimingScriptPath.isEmpty()) {
					try {
						if(useCustomTimingScript) {
							LOGGER.info("Creating symbolic link for usage of custom timing script {} in {}.", TIMING_SYM_LINK_NAME, fecDirectoryPath);//$NON-NLS-1$
							LabUtils.removeSymbolicLink(fecDirectoryPath, TIMING_SYM_LINK_NAME);	
							// the timing-rte symlink is removed as well
							LabUtils.removeSymbolicLink(fecDirectoryPath, TIMING_RTE_SYM_LINK_NAME);	
							Thread.sleep(5000);
							LabUtils.createSymbolicLink(fecDirectoryPath, customTimingScriptPath, TIMING_SYM_LINK_NAME);
							LOGGER.info("Custom timing script is enabled. (Script {} is used.)",  customTimingScriptPath);//$NON-NLS-1$
						} else {
							LOGGER.error("No custom timing script selected. Keeping everything like it was."); //$NON-NLS-1$
						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
					}
				} else {
					LOGGER.error("No custom timing script selected."); //$NON-NLS-1$
				}
			}
			// When enabled, 60_cscofe is recreated to point at ../global/cscofe. When disabled, an
			// existing link is left in place and only an error-level line is logged.
			if(useComfortFunctions) {
				try {
					LabUtils.removeSymbolicLink(fecDirectoryPath, comfortFunctions_link);	
					Thread.sleep(5000);
					LabUtils.createSymbolicLink(fecDirectoryPath, comfortFunctions_script, comfortFunctions_link);
					LOGGER.info("FEC comfort functions usage is enabled. (Script {} is used.)",  comfortFunctions_script);//$NON-NLS-1$
				} catch (Exception e) {
					LOGGER.error(e.getMessage());
				} 
			} else {
				LOGGER.error("FEC comfort functions not enabled."); //$NON-NLS-1$
			}
		} else {
			LOGGER.warn("Could not configure NFSINIT directory {}. You are probably not a member of the 'fesa' group.", fecDirectoryPath);
		}
	}

	/**
	 * Copies all configuration files to the provided deploy-unit folder
	 * 
	 * @param state
	 * @param pathToFESAConfigurationFiles
	 * @param pathToFESAMessageFilesCore
	 * @param pathToFESAMessageFilesGSI
	 * @param to
	 */
	private void copyConfigurationFiles(String state, String pathToFESAConfigurationFiles, String pathToFESAMessageFilesCore, String pathToFESAMessageFilesGSI, String to) throws FesaException {
		// cmw.cfg, messages.cfg and messagesLab.cfg are overwritten. log.cfg is overwritten in
		// Production and otherwise copied only when absent. fesa.cfg is created from fesa.fec.cfg
		// only when absent, which keeps local edits. The first failure throws, and files copied
		// before it stay.
		try {
			// cmw.cfg
			LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "cmw.cfg", to + File.separator + "cmw.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
			// log.cfg
			String logConfigSourceFile = pathToFESAConfigurationFiles + File.separator + "log.cfg"; //$NON-NLS-1$
			String logConfigDestFile = to + File.separator + "log.cfg"; //$NON-NLS-1$
			if (state.equals(PRO)) {
				LabUtils.copyFile(logConfigSourceFile, logConfigDestFile);
			} else {
				if (!LabUtils.fileExists(logConfigDestFile)) {
					LabUtils.copyFile(logConfigSourceFile, logConfigDestFile);
				}
			}
			// fesa.cfg
			String toFesaCfg = to + File.separator + "fesa.cfg"; //$NON-NLS-1$
			File fesaCfg = new File(toFesaCfg);
			if(!fesaCfg.exists()) {
				LabUtils.copyFile(pathToFESAConfigurationFiles + File.separator + "fesa.fec.cfg", to + File.separator + "fesa.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
				LOGGER.info("File {} did not exist yet.", toFesaCfg);
			} else {
				LOGGER.info("File {} already exists. May contain custom configuration, not replaced by default file.", toFesaCfg);
			}

			// messages.cfg
			LabUtils.copyFile(pathToFESAMessageFilesCore + File.separator + "messages.cfg", to + File.separator + "messages.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
			// messagesLab.cfg
			LabUtils.copyFile(pathToFESAMessageFilesGSI + File.separator + "messagesLab.cfg", to + File.separator + "messagesLab.cfg"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			throw new FesaException("Could not copy the configuration files to " + to, e);
		}
	}

	/**
	 * Inserts the deploy-unit into the deployment system configuration file.
	 * 
	 * @return the result of the insertion, or null if the file or its document is not available or an error occurred
	 */
	private DSConfigResult updateDSConfiguration(DeployUnit fesaDeployUnit) {
		try {
			// A missing info file, or one that cannot be parsed into a document, returns null, and
			// the caller then skips the Development copy.
			File DSinfo = DSConfigurationXMLAPI.getOrCreateInfoFile();

			if(DSinfo == null || DSinfo.exists() == false) {
				return null;
			}
			// The timestamp format is four-digit year, month, day, an underscore, and then 24-hour
			// hours, minutes and seconds.
			DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date date = new Date();
			String timestamp = dateFormat.format(date);

			DSDeployUnit du = new DSDeployUnit(fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString(),
					fesaDeployUnit.getFesaVersion().toString(), fesaDeployUnit.getHeader().getState(), -1, timestamp);

			Document document = DSConfigurationXMLAPI.getDocument(DSinfo);

			if(document == null){
				return null;
			}

			// The insertion result is written back to the info file before it is returned. Its
			// isCopyBinary() decides whether a Development binary is stored.
			DSConfigResult dsConfigResult = DSConfigurationXMLAPI.insertDeployUnit(document, du);

			Document changedDocument = dsConfigResult.getDocument();
			XmlUtils.writeDocument(DSinfo, changedDocument);	

			return dsConfigResult;

		} catch (Exception e) {
			LOGGER.error(e.getMessage());
			return null;
		}
	}

	/**
	 * The state comes from the deploy-unit header, not the release environment. A Development
	 * binary is copied when the deployment-system update allows it and may replace an older copy.
	 * A Production copy is made only when <repository>/<unit>/<version> does not exist yet. Other
	 * states store nothing. Errors are logged and never abort delivery.
	 */
	private void releaseToBinaryRepository(File fecFolder, String binaryPath, DeployUnit fesaDeployUnit, String pathToFESAConfigurationFiles, String pathToFESAMessageFilesCore, String pathToFESAMessageFilesGSI) {
		String binaryRepository = "/common/usr/fesa/binary-repository/deploy-units/"; //$NON-NLS-1$
		try {
			String duDirectory = binaryRepository + File.separator + fesaDeployUnit.getName() + File.separator + fesaDeployUnit.getVersion();
			String state = fesaDeployUnit.getHeader().getState();
			File duDir = new File(duDirectory);
			List<String> execs = fesaDeployUnit.getExecutables();
			String extension = ""; //$NON-NLS-1$
			// As in delivery, the last executable's suffix wins and selects which manual start
			// scripts are copied.
			for (String exe : execs) {
				switch (exe) {
				case "server": //$NON-NLS-1$
					extension = "_S"; //$NON-NLS-1$
					break;
				case "mixed": //$NON-NLS-1$
					extension = "_M"; //$NON-NLS-1$
					break;
				case "rt": //$NON-NLS-1$
					extension = "_R"; //$NON-NLS-1$
					break;
				default:
					break;
				}

			}
			if(state.equals(TEST)) {
				DSConfigResult dsConfigResult = updateDSConfiguration(fesaDeployUnit);
				if(dsConfigResult != null && dsConfigResult.isCopyBinary()) {
					if(!duDir.exists()) {
						duDir.mkdirs();
						Thread.sleep(1000);
					}					
					copyConfigurationFiles(state, pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI, duDirectory);							
					String binary = duDirectory + File.separator + fesaDeployUnit.getName();
					LabUtils.copyFile(binaryPath, binary);
					LabUtils.makeFileExecutable(binary, EXECUTABLE_PATTERN);	
					copyDeployUnitManualStartScript64(fecFolder, duDirectory, extension);
					LOGGER.trace("Binary repository filled with {} ({})", fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());//$NON-NLS-1$
				}
			} else if(state.equals(PRO)) {
				// The deployment-system configuration is updated only when the Production folder
				// is first created. An existing folder returns before any file is written.
				if(!duDir.exists()) {
					duDir.mkdirs();
					Thread.sleep(1000);
					updateDSConfiguration(fesaDeployUnit);
				} else { // already there...
					LOGGER.trace("Operational FESA software {} in binary repository will not be overwritten.", fesaDeployUnit.getName());//$NON-NLS-1$
					return;
				}
				copyConfigurationFiles(state, pathToFESAConfigurationFiles, pathToFESAMessageFilesCore, pathToFESAMessageFilesGSI, duDirectory);							
				String binary = duDirectory + File.separator + fesaDeployUnit.getName();
				LabUtils.copyFile(binaryPath, binary);
				LabUtils.makeFileExecutable(binary, EXECUTABLE_PATTERN);	
				copyDeployUnitManualStartScript64(fecFolder, duDirectory, extension);
				LOGGER.trace("Binary repository filled with {} ({})", fesaDeployUnit.getName(), fesaDeployUnit.getVersion().toString());//$NON-NLS-1$
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}


	/**
	 * Scans the documents whose CPU set contains cpu; a null cpu scans all of them. The method is
	 * true when one of them is a design class with the same name and version. Each candidate is
	 * read, and a read failure propagates.
	 */
	private boolean containsDependency(Map<FesaDocument, Set<String>> documentsWithCpus, DesignClassHeader designClass, String cpu)  throws FesaException {
		for (Map.Entry<FesaDocument, Set<String>> documentWithCpu : documentsWithCpus.entrySet()) {
			if (cpu != null && !documentWithCpu.getValue().contains(cpu)) {
				continue;
			}
			FesaDocument fesaDocument = documentWithCpu.getKey();
			FesaEntity entity = fesaDocument.read();
			if ((entity instanceof DesignClass) && entity.getName().equals(designClass.getName()) &&
					entity.getVersion().equals(designClass.getVersion())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The two lists are parallel: the set at index i holds the CPUs requested for document i.
	 * Released CPUs are removed from the caller's sets in place, and a document is dropped once
	 * its set is empty, so both collections must support iterator removal.
	 */
	private void removeAlreadyReleased(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets) throws FesaException {
		if (fesaDocuments.size() != cpusSets.size()) { // sanity check...
			throw new FesaException("FesaDocument list size doesn't match cpus list size: " + fesaDocuments.size() + " vs " + cpusSets.size());
		}

		Iterator<FesaDocument> fesaDocsIterator = fesaDocuments.iterator();
		Iterator<Set<String>> cpusSetsIterator = cpusSets.iterator();

		while(fesaDocsIterator.hasNext()){
			FesaDocument fesaDocument = fesaDocsIterator.next();
			Set<String> cpus = cpusSetsIterator.next();

			FesaEntity entity = fesaDocument.read();
			// Every entity that is not a DesignClass is checked as a deploy-unit, including
			// instance documents.
			ProjectType type = (entity instanceof DesignClass) ? ProjectType.CLASS_PROJECT : ProjectType.DEPLOY_UNIT_PROJECT;

			Iterator<String> cpusIterator = cpus.iterator();
			while(cpusIterator.hasNext()){
				String cpu = cpusIterator.next();
				if(isReleased(entity.getName(), entity.getVersion(), type, cpu)){
					cpusIterator.remove();
					LOGGER.info(entity.getName() + " {} for {} is already released and is removed from the list", entity.getVersion(), cpu);
				}
			}
			if(cpus.size() == 0){
				fesaDocsIterator.remove();
				LOGGER.info("{} {} is already released for all requested CPUs and is removed from the list", entity.getName(), entity.getVersion());
			}
		}
	}


	@Override
	public void releaseDependentEntities(List<FesaDocument> fesaDocuments, List<Set<String>> cpusSets, boolean stage) throws FesaException {
		// intentionally empty
	}

	/**
	 * Sets the flag "DONT_CHECK_REPOSITORY" in LabParameters.
	 * 
	 * @param skip if true or false
	 */
	public void setSkipRepositoryCheck(boolean skip) {
		// Writes a static LabParameters flag, so it affects every later release in the process.
		// Production releases ignore it and always check the repository.
		LabParameters.DONT_CHECK_REPOSITORY = skip;
	}

	/**
	 * Sets the flag "EXPORT_TO_DATABASE" in LabParameters.
	 * 
	 * @param export if true or false
	 */
	public void setDBExport(boolean export) {
		// Writes a static LabParameters flag that applies process-wide. Production releases export
		// regardless, and with the flag on a non-Production export failure is only logged.
		LabParameters.EXPORT_TO_DATABASE = export;
	}


}
