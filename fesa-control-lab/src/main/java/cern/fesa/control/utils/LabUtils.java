/*
 * Static helpers of the lab's release: making folders, copying files, setting POSIX permissions
 * from an octal string, running chgrp and link commands through a shell in a given folder, finding
 * a FEC's folder in the Eclipse workspace and its instance files, and keeping a per-FEC versions
 * text file. Folder creation, copies made by copyFiles and permission changes log their failures
 * instead of throwing; the shell helpers throw IOException when the command exits non-zero.
 * editFECversionsTextFile is the one instance method.
 */
package cern.fesa.control.utils;

import cern.fesa.control.configuration.LabConstants;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File, link and group helpers of the lab's release.
 */
public class LabUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(LabUtils.class);

	/**
	 * Returns the File whether or not creation worked; a failure is only logged, so callers must
	 * check exists() themselves.
	 */
	public static File createDirectoryRecursively2(String path) {
		File directory = new File(path);
		if (!directory.exists() && !directory.mkdirs()) {
			LOGGER.error("Directory {} could not be created.", path);
		}
		return directory;
	}

	/**
	 * Copies the file; into the target when it is a folder.
	 */
	public static void copyFile(String from, String to) throws IOException {
		File target = new File(to);
		// When the target is a folder the copy keeps the source's file name inside it; otherwise
		// to is the new file's path, and an existing file there is overwritten.
		if (target.isDirectory()) {
			target = new File(target, new File(from).getName());
		}
		Files.copy(new File(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		LOGGER.info("Copied {} to {}", from, target);
	}

	/**
	 * Copies the files into the folder; a file that can't be copied is logged.
	 */
	public static void copyFiles(File[] files, File directory) {
		for (File file : files) {
			try {
				// One failed copy does not stop the others.
				copyFile(file.getAbsolutePath(), directory.getAbsolutePath());
			} catch (IOException e) {
				LOGGER.error("Could not copy {} to {}: {}", file, directory, e.toString());
			}
		}
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * @param pattern octal permissions, e.g. 777
	 */
	public static void makeFileExecutable(String path, String pattern) {
		// Parsed as base 8, so "755" gives 493, bits 111 101 101; a non-octal string throws
		// NumberFormatException here, before anything is changed.
		int mode = Integer.parseInt(pattern, 8);
		Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
		PosixFilePermission[] all = PosixFilePermission.values(); // OWNER_READ ... OTHERS_EXECUTE, from bit 8 down to bit 0
		for (int i = 0; i < all.length; i++) {
			// Element i maps to bit 8 - i: with 755 the owner gets read, write and execute, and
			// group and others get read and execute.
			if ((mode & (1 << (all.length - 1 - i))) != 0) {
				permissions.add(all[i]);
			}
		}
		try {
			// Sets exactly these bits and clears the rest; on a file system without POSIX
			// attributes the failure is caught and logged.
			Files.setPosixFilePermissions(new File(path).toPath(), permissions);
		} catch (Exception e) {
			LOGGER.error("Could not make {} executable: {}", path, e.toString());
		}
	}

	/**
	 * Changes the group of the file, or of the folder and all it holds.
	 *
	 * @throws IOException if the group can't be changed
	 */
	public static void changeGroupTo(File file, String group, boolean recursive) throws IOException, InterruptedException {
		// Runs in the file's parent folder with group and path in single quotes; a non-zero exit
		// from chgrp becomes an IOException from launchProcess.
		ProcessUtils.launchProcess("chgrp " + (recursive ? "-R " : "") + "'" + group + "' '" + file.getAbsolutePath() + "'", file.getAbsoluteFile().getParentFile());
	}

	public static void createSymbolicLink(String directory, String target, String linkName) throws IOException, InterruptedException {
		// -s makes a symbolic link, -f replaces an existing one and -n stops an existing link to a
		// folder from being followed, so the link itself is replaced; relative names resolve
		// against directory.
		ProcessUtils.launchProcess("ln -sfn '" + target + "' '" + linkName + "'", new File(directory));
	}

	public static void removeSymbolicLink(String directory, String linkName) throws IOException, InterruptedException {
		// Removes the name only when it is a symbolic link, so a real file or folder of that name
		// stays; when the test is false the shell still exits 0.
		ProcessUtils.launchProcess("if [ -L '" + linkName + "' ]; then rm -f '" + linkName + "'; fi", new File(directory));
	}

	public static void showMessage(String message, String title, String type) {
		// Only logs at info level, with type and title as the message prefix.
		LOGGER.info("[{}] {}: {}", type, title, message);
	}

	/**
	 * @return the FEC folder <code>&lt;workspace&gt;/&lt;project&gt;/src/test/&lt;fec&gt;</code> of the Eclipse workspace;
	 *         outside Eclipse there is no workspace and this throws
	 */
	public static File getFECDirectory(String projectName, String fec) {
		// ResourcesPlugin.getWorkspace() needs a running Eclipse workspace.
		String workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString();
		return new File(workspace + File.separator + projectName + File.separator + LabConstants.SRC_FOLDER + File.separator
				+ LabConstants.TEST_FOLDER + File.separator + fec);
	}

	public static List<File> findInstanceFiles(File directory) {
		List<File> instances = new ArrayList<File>();
		// Only the folder's direct entries are matched by name ending; listFiles returns null for
		// a missing or unreadable folder, which gives an empty list.
		File[] files = directory.listFiles((dir, name) -> name.endsWith(LabConstants.INSTANCE_EXTENSION));
		if (files != null) {
			for (File file : files) {
				instances.add(file);
			}
		}
		return instances;
	}

	/**
	 * Keeps one line per deploy-unit in <code>/common/export/fesa/local/&lt;fec&gt;/FESA_software.versions</code>.
	 */
	public void editFECversionsTextFile(FesaDocument deployUnitDocument, String cpu, String fec) throws FesaException, IOException {
		DeployUnit deployUnit = (DeployUnit) deployUnitDocument.read();
		// The path is the export base plus the local folder, then the FEC name, then the versions
		// file name from LabConstants.
		File versionsFile = new File(LabConstants.EXPORT4FEC_FOLDER_BASE + LabConstants.EXPORT4FEC_FOLDER_LOCAL + File.separator + fec,
				LabConstants.FEC_VERSION_FILE);
		List<String> lines = new ArrayList<String>();
		if (versionsFile.exists()) {
			for (String line : Files.readAllLines(versionsFile.toPath(), StandardCharsets.UTF_8)) {
				// Drops blank lines and any earlier line for this deploy-unit, matched by its name
				// plus a space, so a unit whose name merely starts with this one keeps its line.
				if (!line.isEmpty() && !line.startsWith(deployUnit.getName() + " ")) {
					lines.add(line);
				}
			}
		}
		// The new line goes last, space-separated: name, version, a fixed tag, framework version,
		// CPU, header state and the local time as yyyy-MM-dd HH:mm:ss.
		lines.add(deployUnit.getName() + " " + deployUnit.getVersion() + " FESA " + deployUnit.getFesaVersion() + " " + cpu + " "
				+ deployUnit.getHeader().getState() + " " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// Makes the FEC's folder on its first entry; Files.write then creates or truncates the
		// file and writes all kept lines again.
		versionsFile.getParentFile().mkdirs();
		Files.write(versionsFile.toPath(), lines, StandardCharsets.UTF_8);
	}
}
