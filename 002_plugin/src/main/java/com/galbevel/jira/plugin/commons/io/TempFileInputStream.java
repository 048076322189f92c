package com.galbevel.jira.plugin.commons.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a temp file and deletes it when the stream is closed, so a rendered file lives only as
 * long as its reader.
 */
public class TempFileInputStream extends FileInputStream {

    private final File file;

    public TempFileInputStream(File file) throws FileNotFoundException {
        super(file);

        this.file = file;
    }

    /**
     * The file is deleted even when closing the stream fails.
     */
    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            file.delete();
        }
    }
}
