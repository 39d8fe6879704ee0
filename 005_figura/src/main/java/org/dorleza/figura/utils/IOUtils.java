package org.dorleza.figura.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class IOUtils {
    /** The named folder under {@code parent}, made with its parents when missing. */
    public static Path getOrCreateDir(Path parent, String name) {
        Path dir = parent.resolve(name);
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create folder " + dir, e);
        }
        return dir;
    }

    /** The entries of a folder, sorted by name; null when it cannot be read. */
    public static List<Path> listPaths(Path dir) {
        try (Stream<Path> list = Files.list(dir)) {
            return list.sorted().toList();
        } catch (IOException e) {
            return null;
        }
    }

    public static String getFileNameOrEmpty(Path path) {
        Path name = path == null ? null : path.getFileName();
        return name == null ? "" : name.toString();
    }
}
