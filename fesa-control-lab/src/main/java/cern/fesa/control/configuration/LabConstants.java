package cern.fesa.control.configuration;

/**
 * Constants class of the LAB package.
 */
public class LabConstants {

	/**
	 * Configuration variables.
	 */
	public final static String INSTALL_COMMAND_DEFAULT = "install -m 664 -g fesa";	// command to be executed to set permissions
	/**
	 * The default install command spells out the group "fesa" itself rather than using this
	 * constant, so changing one leaves the other unchanged. Mode 664 gives read/write to owner and
	 * group and read-only to others.
	 */
	public final static String INSTALL_GROUP_DEFAULT = "fesa";						// default installation group
	
	/**
	 * Development states of classes, deployUnits and instances.
	 */
	public final static String STATE_DEVELOPMENT = "Development";
	public final static String STATE_INTEGRATION = "Integration";
	public final static String STATE_PRODUCTION = "Production";
	/**
	 * This state is lower-camel-case, while the other three start with a capital, so
	 * case-sensitive comparisons must use the value exactly as written.
	 */
	public final static String STATE_INUSE = "inUse";
	
	/**
	 * The folder names for the different CLASS artifacts.
	 */
	public final static String TEST_FOLDER = "test";						// Test folder
	public final static String SRC_FOLDER = "src";							// Source folder
	public final static String GENERATED_FOLDER = "generated"; 				// Generated code folder
	public final static String XML_FOLDER = "xml"; 							// XML/Includes folder
	public final static String CPP_FOLDER = "cpp"; 							// CPP folder
	public final static String DOC_FOLDER = "docs"; 						// Documentation folder
	public final static String COMMON_FOLDER = "Common";					// Common folder
	public final static String USERCODE_FOLDER = "UserCode"; 				// Usercode folder
	public final static String GENERATED_CODE_FOLDER = "GeneratedCode"; 	// Generated code folder
	public final static String RT_FOLDER = "RealTime"; 						// CORE_RT folder
	public final static String SERVER_FOLDER = "Server"; 					// CORE_SERVER folder
	public final static String BUILD_FOLDER = "build";						// Build/compilation folder
	public final static String BIN_FOLDER = "bin";							// Output binary folder
	
	/**
	 * Library name
	 */
	public final static String LIBRARY_NAME = "lib";
	/**
	 * The prefix ends in "-" and the extension carries its own dot. A name put between them gives,
	 * for example, "libfesa-class-" + "Foo" + ".a" = "libfesa-class-Foo.a".
	 */
	public final static String FESA_LIBRARY_NAME = "libfesa-class-"; 		// Libraries name
	public final static String FESA_LIBRARY_EXTENSION = ".a";	 			// Libraries extension

	public final static String CPU_64BIT = "x86_64";						// The name for the 64 Bit CPU
	
	public final static String EXECUTABLE = "executable";					// Generic executable
	public final static String EXECUTABLE_RT = "rt"; 						// Executable type RT
	public final static String EXECUTABLE_SERVER = "server";					// Executable type SERVER
	public final static String EXECUTABLE_MIXED = "mixed";					// Executable type MIXED
	
	public final static String DESIGN_EXTENSION = ".design";				// Extension for class design files created in Eclipse
	public final static String DEPLOY_EXTENSION = ".deploy";				// Extension for deploy unit files created in Eclipse
	public final static String INSTANCE_EXTENSION = ".instance";			// Extension for instance files created in Eclipse
																	
	public final static String XML_EXTENSION = ".xml"; 						// XML files extension and settings
	public final static String H_EXTENSION = ".h";							// H files extension 
	public final static String CPP_EXTENSION = ".cpp";						// CPP extension
	public final static String HTML_EXTENSION = ".html";					// HTML extension
	public final static String SCRIPT_EXTENSION = ".sh";					// Script file extension
	/**
	 * Unlike the other extensions, this one has no leading dot, so appending it to a base name
	 * adds no dot before "msg".
	 */
	public final static String MSGH_EXTENSION = "msg.h";					// Message file extension
	
	public final static String PREF_DONT_CHECK_REPOSITORY = "DONT_CHECK_REPOSITORY";								// Additional preference to disable checking repository
	public final static String PREF_DONT_GENERATE_SOURCES = "DONT_GENERATE_SOURCES";								// Additional preference to disable source generation
	public final static String PREF_DONT_COMPILE_SOURCES = "DONT_COMPILE_SOURCES";		 							// Additional preference to disable source compilation
	/**
	 * Unlike the other preference values, this string itself begins with "PREF_".
	 */
	public final static String PREF_USE_RT_FUNCTIONALITY_ON_FEC = "PREF_USE_RT_FUNCTIONALITY_ON_FEC"; 				// Additional preference to use the RT functionality on the FEC
	public final static String PREF_EXPORT_TO_DATABASE = "EXPORT_TO_DATABASE";										// Additional preference for database exporting
	public final static String PREF_HIGHLIGHT_SELECTED_ENVIRONMENT = "HIGHLIGHT_SELECTED_ENVIRONMENT";				// Additional preference to highlight selected environment
	public final static String PREF_INSTALL_COMMAND = "INSTALL_COMMAND";											// Additional preference to customize the post processing install command  
	public final static String PREF_INSTALL_GROUP = "INSTALL_GROUP";												// Additional preference to customize the default FESA group
	public final static String PREF_ALLOW_INVALID_CLASS_TEMPLATES = "ALLOW_INVALID_CLASS_TEMPLATES";				// Additional preference which allows the usage of invalid templates when creating FESA classes
	public final static String PREF_FORMAT_DESIGN_DOCUMENTS_ON_SAVE = "FORMAT_DESIGN_DOCUMENTS_ON_SAVE"; 			// Additional preference to enable formatting of design file when saving them
	public final static String PREF_VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL = "VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL"; 		// Additional preference to treat development environment like operational environment 
	public final static String PREF_VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS = "VALIDATION_EMPTY_ECLIPSE_PROBLEMS_LISTS"; 		// Additional preference to clear the problems list on every class design save
	public final static String PREF_VALIDATION_RESULTS_ON_FESA_CONSOLE = "VALIDATION_RESULTS_ON_FESA_CONSOLE"; 				// Additional preference to enable validation to log results on FESA console

	
	/**
	 * Names of elements in the path to be exported to.
	 */
	public final static String DELIVERY_PATH_CPU = "CPU";												// The CPU element in the delivery path
	public final static String DELIVERY_PATH_FESA_RELEASE = "FESA_RELEASE";								// The Fesa release element in the delivery path
	public final static String DELIVERY_PATH_FESA_VERSION = "FESA_VERSION";								// The Fesa version element in the delivery path
	public final static String DELIVERY_PATH_FESA_CLASS_NAME = "CLASS_NAME";							// The Fesa Class Name element in the delivery path
	public final static String DELIVERY_PATH_FESA_CLASS_VERSION = "CLASS_VERSION";						// The Fesa Class Version element in the delivery path
	public final static String DELIVERY_PATH_STATE = "STATE";											// The state element in the delivery path
	
	public final static String PREF_DONT_CHECK_REPOSITORY_NEW_PROJECT = "DONT_CHECK_REPOSITORY_NEW_PROJECT";		// Preference to disable checking repository when creating project

	/**
	 * The folders to install to.
	 */
	public final static String CLASS_DELIVERY_PATH = "/common/export/fesa/fesa-equipment/"; 																																							// The path for deliveries
	/**
	 * These folders append "${CLASS_NAME}/${CLASS_VERSION}" directly to CLASS_DELIVERY_PATH, which
	 * must keep its trailing slash. The token names match the values of
	 * DELIVERY_PATH_FESA_CLASS_NAME and DELIVERY_PATH_FESA_CLASS_VERSION, so the two must change
	 * together. The include folder is the only one with an extra "/include". The library, xml and
	 * inheritance folders resolve to the same path.
	 */
	public final static String INCLUDES_CLASS_FOLDER = LabConstants.CLASS_DELIVERY_PATH + "${CLASS_NAME}/${CLASS_VERSION}/include";																									// The xml/include folder
	public final static String LIBS_CLASS_FOLDER = LabConstants.CLASS_DELIVERY_PATH + "${CLASS_NAME}/${CLASS_VERSION}"; 																										// The library folder
	public final static String XML_CLASS_FOLDER = LabConstants.CLASS_DELIVERY_PATH + "${CLASS_NAME}/${CLASS_VERSION}"; 																												// The xml folder
	public final static String INHERITANCE_FOLDER = LabConstants.CLASS_DELIVERY_PATH + "${CLASS_NAME}/${CLASS_VERSION}";																											// The inheritance folder
	public final static String EXPORT4FEC_DATA_FOLDER_BASE = "/common/fesadata/";							// Folder where to export the device data to
	public final static String EXPORT4FEC_FOLDER_BASE = "/common/export/fesa/";								// Base folder for exports to the FEC
	public final static String EXPORT4FEC_FOLDER_LOCAL = "local";											// Local folder to export some specific files to
	public final static String NFSINIT_FOLDER_GLOBAL = "/common/export/nfsinit/global/";					// Folder for the global NFS init mechanism
	/**
	 * This is a relative fragment with a slash on both sides, meant to sit between a base folder
	 * and a file name.
	 */
	public final static String FESA_CFG_FILE_LOCATION = "/${FESA_VERSION}/";								// Folder for the fesa.cfg files
	/**
	 * Unlike FESA_CFG_LOCATION, this location has no trailing slash, so a file name appended to it
	 * needs its own separator. "${FESA_VERSION}" matches the value of DELIVERY_PATH_FESA_VERSION.
	 */
	public final static String FESA_MSG_FILE_LOCATION = "/common/export/fesa/global/etc/fesa/${FESA_VERSION}";	// Folder for the message files
	public final static String FESA_CFG_LOCATION = "/common/export/fesa/global/etc/fesa/";			// Folder for the configuration file cmw.cfg for rda
	public final static String FESA_RDA_CFG_FILE_NAME = "cmw.cfg";													// File name for cmw.cfg
	public final static String FESA_LOG_CFG_FILE_NAME = "log.cfg";													// File name for log.cfg
	/**
	 * This value is "fesa.fec.cfg", while FEC_CFG_FILE_NAME below is "fesa.cfg", so the two
	 * constants are not interchangeable. The other FESA_*_FILE_NAME values repeat those below.
	 */
	public final static String FESA_FEC_CFG_FILE_NAME = "fesa.fec.cfg";												// File name for fesa.fec.cfg
	public final static String FESA_MSG_FILE_NAME = "messages.cfg";													// File name for messages
	public final static String FESA_MSG_GSI_FILE_NAME = "messagesLab.cfg";											// File name for class specific lab flags
	public final static String FESA_INSTANCE_FILE_NAME_PREFIX = "DeviceData_";										// File prefix for instance files in NFS init
	public final static String DEPLOYUNIT_NAME_REPLACEMENT = "DU_NAME";
	public final static String DEPLOYUNIT_EXECUTABLE_REPLACEMENT = "EXECUTABLE";
	
	/**
	 * This is a relative resource path, not a file system path.
	 */
	public final static String RUN_SCRIPT_TEMPLATE = "lab/deployment/LabRunScript.xsl";													// Template file name used for creating the run script
	public final static String RUN_SCRIPT_NAME_PREFIX = "startManually_";											// Run script name prefix
	/**
	 * Resolves to "startManually_${DU_NAME}${EXECUTABLE}.sh". The placeholder names come from the
	 * two replacement constants above, so renaming either changes the token that must be
	 * substituted. Nothing separates the two tokens and no extension dot precedes the executable
	 * part.
	 */
	public final static String RUN_SCRIPT_NAME = RUN_SCRIPT_NAME_PREFIX + "${" + DEPLOYUNIT_NAME_REPLACEMENT + "}${" + DEPLOYUNIT_EXECUTABLE_REPLACEMENT + "}.sh";								// Run script name
	
	// Executable name suffixes
	public final static String EXECUTABLE_RT_NAME = "_R";													
	/**
	 * These suffixes pair with the executable types rt, server and mixed above, as _R, _S and _M.
	 */
	public final static String EXECUTABLE_SERVER_NAME = "_S";
	public final static String EXECUTABLE_MIXED_NAME = "_M";
	
	public final static String RDA_CFG_FILE_NAME = "cmw.cfg";														// RDA configuration file name
	public final static String LOG_CFG_FILE_NAME = "log.cfg";														// Logger configuration file name
	public final static String FEC_CFG_FILE_NAME = "fesa.cfg";														// FEC configuration file name
	public final static String MSG_FILE_NAME = "messages.cfg";														// Message file name
	public final static String MSG_GSI_FILE_NAME = "messagesLab.cfg";												// Lab message file name
	public final static String PROJECT_FILE = ".project";
	public final static String CDT_PROJECT_FILE = ".cproject";														// .Cproject file name
	
	public final static String FESA_CLASS_DOCUMENTATION_LOCATION = "https://docs.example/dav/fesa/classes/";		// Location of the FESA class documentation 
	public final static String FEC_DEVELOPMENT_STATE_FILE_NAME = "DEV_FEC";											// The file indicating that this is a development environment
	public final static String FEC_VERSION_FILE = "FESA_software.versions";											// The file containing the FESA version/release
	public final static String FEX_ZIP_FILE_LOCATION = "/common/usr/fesa/htdocs/fex";								// The zip file to export the fex to
	public final static String BASE_URL_INT_DB = "https://db-int.example/";									// URL to Int database
	public final static String BASE_URL_PRO_DB = "https://db-pro.example/";									// URL to Pro database
	/**
	 * The base URLs end with "/" and these paths start without one, so base plus path gives
	 * exactly one separator. For example, the Int base plus this path ends in
	 * "example/fesa/client/v1/equipment-model/".
	 */
	public final static String URL_FESA_CLASS_DESIGNS_V1 = "fesa/client/v1/equipment-model/";						// URL to V1 class designs
	public final static String URL_FESA_DEPLOYUNIT_DESIGNS_V1 = "fesa/client/v1/deploy-unit/";						// URL to V1 deploy unit designs
	public final static String URL_FESA_INSTANCES_V1 = "fesa/client/v1/instance-unit/";								// URL to V1 instance units
}
