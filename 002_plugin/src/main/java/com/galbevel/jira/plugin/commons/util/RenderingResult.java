/*
 * Holds a file name and its rendered content, given either as a byte array or as an input stream.
 * getBytes reads the stream on its first call and caches the result, so later calls return the
 * same array.
 */
package com.galbevel.jira.plugin.commons.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.FileCopyUtils;

/**
 * The result of the rendering operation.
 */
public class RenderingResult {

    private final String fileName;
    private InputStream in;
    private byte[] bytes;

    /**
     * @deprecated Use the alternative constructor instead
     */
    @Deprecated
    public RenderingResult(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }

    public RenderingResult(String fileName, InputStream in) {
        this.fileName = fileName;
        this.in = in;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getBytes() {
        if (bytes == null) {
            try {
                // This reads the stream to its end, so a caller that uses getInputStream after
                // this point gets an already drained stream.
                bytes = FileCopyUtils.copyToByteArray(in);
            } catch (IOException ex) {
                throw new RuntimeException("Failed to read from the backing input stream", ex);
            }
        }
        return bytes;
    }

    public InputStream getInputStream() {
        return in;
    }

    @Override
    public String toString() {
        // The length is shown only once the bytes are loaded, for example "report.pdf" (1024), and
        // never forces a read.
        String safeFileName = StringUtils.defaultString(fileName, "DEFAULT_NAME");

        return bytes != null ?
                String.format("\"%s\" (%d)", safeFileName, bytes.length) :
                String.format("\"%s\"", safeFileName);
    }
}
