package com.galbevel.jira.plugin.commons.util;

import com.google.common.primitives.Ints;

import org.apache.commons.lang3.StringUtils;

public class VersionHelper {

    /**
     * Returns true if version1 >= version2. For example, if version1
     * is passed as "6.2.4" and version2 as "6.0.25", the return will be true.
     * Anything after the first "-" is ignored. No more than 8 dot-separated
     * version parts are supported.
     * @param version1 version to check
     * @param version2 version to compare against
     * @return true if version1 is later than or the same as version2
     * @throws IllegalArgumentException if either version is blank, has
     * more than 8 dot-separated parts, or at least one part is not an integer
     */
    public static boolean isLaterOrSame(String version1, String version2) {
        // The arrays are compared element by element. For "6.2.4" against "6.0.25", the second
        // parts 2 and 0 decide the result, so it is true.
        return Ints.lexicographicalComparator().compare(
                parseVersionString(version1), parseVersionString(version2)) >= 0;
    }

    private static int[] parseVersionString(String version) {
        final int MAX_VERSION_PARTS = 8;
        if (StringUtils.isBlank(version)) {
            throw new IllegalArgumentException("Version number cannot be blank");
        }
        version = version.trim();
        // Everything from the first "-" onwards is dropped, so "6.1-beta" is compared as "6.1".
        if (version.contains("-")) {
            version = StringUtils.substringBefore(version, "-");
        }
        // An empty part, as in "6..1" or ".5", fails parseInt and becomes an
        // IllegalArgumentException.
        String[] parts = version.split("\\.");
        if (parts.length > MAX_VERSION_PARTS) {
            throw new IllegalArgumentException(
                String.format("Version number contains too many parts (%d), maximum %d is supported", parts.length, MAX_VERSION_PARTS));
        }
        try {
            // Unused slots stay 0, so "6.2" and "6.2.0" compare as equal.
            int[] result = new int[MAX_VERSION_PARTS];
            for (int i = 0; i < parts.length; i++) {
                result[i] = Integer.parseInt(parts[i]);
            }
            return result;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

}
