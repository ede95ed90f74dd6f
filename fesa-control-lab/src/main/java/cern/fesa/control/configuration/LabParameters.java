package cern.fesa.control.configuration;

/**
 * The lab's expert preferences, set by the caller.
 */
public class LabParameters {

	/**
	 * Public mutable statics: a change applies to everything in the process that reads them.
	 */
	public static String INSTALL_GROUP = LabConstants.INSTALL_GROUP_DEFAULT;	// group of the released folders
	public static boolean DONT_CHECK_REPOSITORY = false;						// skip the repository check outside Production
	public static boolean DONT_GENERATE_SOURCES = false;						// skip the code generation outside Production
	public static boolean DONT_COMPILE_SOURCES = false;						// skip the compilation outside Production
	public static boolean EXPORT_TO_DATABASE = false;							// export to the database outside Production
}
