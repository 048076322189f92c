// Stand-in of Jira's duration formatter: seconds as "1 week, 2 days, 3 hours, 4 minutes" (24-hour days, 7-day weeks).
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.List;

public class JiraDurationUtils {
    private static final long[] UNIT_SECONDS = {7L * 24 * 60 * 60, 24L * 60 * 60, 60L * 60, 60L};
    private static final String[] UNIT_NAMES = {"week", "day", "hour", "minute"};

    /** The duration in whole units, largest first, leaving out the units that are zero; null gives "". */
    public String getFormattedDuration(Long seconds) {
        if (seconds == null) {
            return "";
        }
        long rest = Math.abs(seconds);
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            long count = rest / UNIT_SECONDS[i];
            rest %= UNIT_SECONDS[i];
            if (count > 0) {
                parts.add(count + " " + UNIT_NAMES[i] + (count == 1 ? "" : "s"));
            }
        }
        if (parts.isEmpty()) {
            parts.add("0 minutes");
        }
        return (seconds < 0 ? "-" : "") + String.join(", ", parts);
    }
}
