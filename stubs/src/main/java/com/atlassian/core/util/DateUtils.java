// Stand-in of the date constants.
package com.atlassian.core.util;

public final class DateUtils {
    public static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private DateUtils() {
    }
}
