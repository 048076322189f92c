/*
 * Deletes files in the JVM temp directory whose names start with the prefix and that were last
 * modified at least the given age ago. Only the top level of that directory is searched. Any error
 * is logged and not thrown to the caller.
 */
package com.galbevel.jira.plugin.commons.util;

import java.io.File;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

/**
 * Cleans up unused temporary files.
 */
public class TempFileCleaner {

    private static Logger log = Logger.getLogger(TempFileCleaner.class);

    // Cleanable temp files have this prefix in their names
    public static final String CLEANABLE_TEMP_FILE_NAME_PREFIX = "midori-cleanable-";

    private TempFileCleaner() {}

    public static void cleanOlderThan(final long maxFileAgeInMillis) {
        try {
            String tempDir = System.getProperty("java.io.tmpdir");

            log.debug(String.format("Looking for deletable temp files in \"%s\"", tempDir));

            // Read once so that every file is compared against the same instant. With a max age of
            // 3600000 ms, a file modified exactly 3600000 ms before now is still deleted, because
            // the test is inclusive.
            final long now = System.currentTimeMillis();

            // A null directory filter keeps the search out of subdirectories.
            Iterator<File> fileIterator = FileUtils.iterateFiles(new File(tempDir), new IOFileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.getName().startsWith(CLEANABLE_TEMP_FILE_NAME_PREFIX)
                            && file.lastModified() + maxFileAgeInMillis <= now)
                    {
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean accept(File dir, String name) {
                    return false;
                }
            }, null);

            while (fileIterator.hasNext()) {
                File file = fileIterator.next();

                log.debug(String.format("Deleting up temp file \"%s\"", file.getAbsolutePath()));

                // A file that cannot be deleted stays in place and is considered again on the next
                // call.
                file.delete();
            }
        } catch (Throwable t) {
            log.error("Failed to clean up temp files", t);
        }
    }
}
