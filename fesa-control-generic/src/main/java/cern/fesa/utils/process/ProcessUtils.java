package cern.fesa.utils.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs shell commands.
 */
public class ProcessUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

    private ProcessUtils() {
    }

    /**
     * Runs the command with <code>sh -c</code> in the folder and logs its output.
     *
     * @throws IOException if it can't be started or exits with a non-zero code
     */
    public static void launchProcess(String command, File directory) throws IOException, InterruptedException {
        LOGGER.info("Running '{}' in {}", command, directory);
        // The command is interpreted by sh, so quoting is up to the caller. Stderr is merged into
        // stdout, so one reader drains both and the child cannot block on a full error pipe.
        Process process = new ProcessBuilder("sh", "-c", command).directory(directory).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // The output is read to the end before waitFor; otherwise the child could stall on a
            // full pipe and never exit.
            while ((line = reader.readLine()) != null) {
                LOGGER.info(line);
            }
        }
        // Blocks until the process exits. An interrupt surfaces as InterruptedException.
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IOException("'" + command + "' failed in " + directory + " with exit code " + exitCode);
        }
    }
}
