/*
 * Copies every write to the target file and watches the same bytes for a complete line whose text
 * ends with lineEndingToFind. Incoming bytes are decoded as UTF-8, split after each "\n" and
 * appended to a single buffered line. A trailing "\r" is ignored when matching. Once a match is
 * found, buffering stops and the flag stays set, while writes to the file continue.
 */
package com.galbevel.jira.plugin.commons.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LineEndingFinderFileOutputStream extends FileOutputStream {

    private final String lineEndingToFind;

    /**
     * Text of the current, not yet finished line, kept across write calls and cleared after each
     * "\n".
     */
    private StringBuilder bufferedLine = new StringBuilder();
    private boolean lineEndingFound = false;

    public LineEndingFinderFileOutputStream(File file, String lineEndingToFind) throws FileNotFoundException {
        super(file);

        this.lineEndingToFind = lineEndingToFind;

        if (StringUtils.isBlank(lineEndingToFind)) {
            throw new IllegalArgumentException("Argument lineEndingToFind cannot be null or blank");
        }
    }

    public boolean isLineEndingFound() {
        // The last line, not yet ended by a line separator, counts as it stands
        return lineEndingFound || StringUtils.removeEnd(bufferedLine.toString(), "\r").endsWith(lineEndingToFind);
    }

    @Override
    public void write(int b) throws IOException {
        super.write(b);

        addToBuffer(new byte[] { (byte) b });
    }

    @Override
    public void write(byte[] b) throws IOException {
        super.write(b);

        addToBuffer(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);

        addToBuffer(Arrays.copyOfRange(b, off, off + len));
    }

    private void addToBuffer(byte[] bytes) {
        // No need to buffer any more bytes if line ending is already found
        if (lineEndingFound) {
            return;
        }

        String LINE_SEPARATOR = "\n";
        // The lookbehind keeps each "\n" at the end of its piece, so "a END\r\nb" splits into "a
        // END\r\n" and "b". The first piece completes the buffered line "a END\r", which with CR
        // removed ends with "END", so the search stops there.
        String SPLITTER = String.format("(?<=%s)", LINE_SEPARATOR);

        String[] lines = new String(bytes, UTF_8).split(SPLITTER);

        for (String line : lines) {
            bufferedLine.append(StringUtils.substringBefore(line, LINE_SEPARATOR));

            // Only a complete line is matched. Trim CR at the end, if any
            lineEndingFound = line.endsWith(LINE_SEPARATOR) && StringUtils.removeEnd(bufferedLine.toString(), "\r").endsWith(lineEndingToFind);

            if (lineEndingFound) {
                return;
            }

            if (line.endsWith(LINE_SEPARATOR)) {
                bufferedLine.setLength(0);
            }
        }
    }
}
