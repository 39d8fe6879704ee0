package org.dorleza.figura.utils;

import java.util.Locale;

public class MathUtils {
    /** A byte count for people: "512 B", "39.1 KB", "1.0 MB". */
    public static String asFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024d);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024d * 1024d));
    }
}
