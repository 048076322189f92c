/*
 * Checks that the stream reports the given text only when it ends a line, also when the text is
 * split across two write calls. It also checks that every written byte reaches the file unchanged.
 */
package com.galbevel.jira.plugin.commons.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineEndingFinderFileOutputStreamTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsLineEndingSplitAcrossWrites() throws Exception {
        File file = folder.newFile("out.fo");
        LineEndingFinderFileOutputStream out = new LineEndingFinderFileOutputStream(file, "inform them of this bug.");
        try {
            out.write("<fo:root>\nPlease inform them".getBytes(UTF_8));
            assertFalse(out.isLineEndingFound());

            // The text spans both writes and is followed by "\r\n", so the match must hold across
            // the buffer boundary and with a CRLF line ending.
            out.write(" of this bug.\r\n</fo:root>".getBytes(UTF_8));
            assertTrue(out.isLineEndingFound());
        } finally {
            out.close();
        }
        assertEquals("<fo:root>\nPlease inform them of this bug.\r\n</fo:root>", FileUtils.readFileToString(file, UTF_8));
    }

    @Test
    public void aLineThatGoesOnPastTheEndingIsNoMatch() throws Exception {
        try (LineEndingFinderFileOutputStream out = new LineEndingFinderFileOutputStream(folder.newFile("text.fo"), "of this bug.")) {
            out.write("Tell them of this bug.".getBytes(UTF_8));
            // "of this bug." is followed by " Or not." on the same line, so it does not end that
            // line, and the later lines do not end with it either.
            out.write(" Or not.\nDone.\n".getBytes(UTF_8));
            assertFalse(out.isLineEndingFound());
        }
    }
}
