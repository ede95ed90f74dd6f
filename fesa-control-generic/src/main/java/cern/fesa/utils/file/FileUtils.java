/*
 * Static helpers that walk a folder tree into a set of its regular files and read a whole file as
 * UTF-8 text; I/O failures reach the caller as IOException.
 */
package cern.fesa.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File helpers.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * @return all files below the folder, recursively
     */
    public static Set<File> listAllFiles(File folder) throws IOException {
        // Try-with-resources closes the walk's open directory handles once the set is built, and
        // the filter drops the folders themselves.
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.filter(Files::isRegularFile).map(Path::toFile).collect(Collectors.toCollection(HashSet::new));
        }
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
