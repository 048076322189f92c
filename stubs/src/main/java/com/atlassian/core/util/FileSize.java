// Stand-in of the file size formatter: bytes as b, kB or MB.
package com.atlassian.core.util;

public final class FileSize {
    private FileSize() {
    }

    public static String format(long size) {
        if (size < 1024) {
            return size + " b";
        }
        if (size < 1024 * 1024) {
            return Math.round(size / 1024.0) + " kB";
        }
        return String.format("%.2f MB", size / (1024.0 * 1024.0));
    }
}
