/*
 * Carries a rendered spreadsheet's file name with its content, supplied either as bytes or as a
 * stream; the bytes are read lazily from the stream and cached.
 */
package com.galbevel.jira.plugin.betterexcel.api;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.FileCopyUtils;

public class XlsRenderingResult {
    private final String fileName;
    private InputStream in;
    private byte[] bytes;

    public XlsRenderingResult(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
    }

    public XlsRenderingResult(String fileName, InputStream in) {
        this.fileName = fileName;
        this.in = in;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getBytes() {
        if (bytes == null) {
            try {
                // Runs only once for a stream-built result; later calls reuse the cached array.
                bytes = FileCopyUtils.copyToByteArray(in);
            } catch (IOException ex) {
                throw new RuntimeException(
                        "Failed to read from the backing input stream", ex);
            }
        }
        return bytes;
    }

    public InputStream getInputStream() {
        // Null when built from bytes; no stream is made from the array.
        return in;
    }

    @Override
    public String toString() {
        String safeFileName = StringUtils.defaultString(fileName, "DEFAULT_NAME");
        // The length appears only once bytes exist, e.g. "a.xls" (2048).
        return bytes != null ? String.format("\"%s\" (%d)", safeFileName,
                bytes.length) : String.format("\"%s\"", safeFileName);
    }
}
