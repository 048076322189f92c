/*
 * Calls PdfApi as code of another plugin would, through ComponentAccessor, after signing in as
 * admin. A blank template, an empty title, an empty issue list and a null issue are each refused
 * with IllegalArgumentException. Valid calls return a PDF named after the issue key for one issue
 * and after the title for a list.
 */
package com.galbevel.jira.plugin.pdfview.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.galbevel.jira.plugin.commons.util.RenderingResult;
import com.galbevel.jira.plugin.pdfview.api.PdfApi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import jirahost.JiraData;
import jirahost.TestHost;
import org.junit.Test;

/**
 * Issues rendered from another plugin's code through the public PdfApi component .
 */
public class PdfApiImplTest {

    @Test
    public void checksItsArgumentsAndNamesTheFileAfterTheIssueOrTheTitle() {
        TestHost.plugin(); // starts the host, which offers the plugin's public components
        PdfApi api = ComponentAccessor.getOSGiComponentInstanceOfType(PdfApi.class);
        TestHost.signIn("admin");
        Issue one = JiraData.get().issue("DEMO-1");
        Issue two = JiraData.get().issue("DEMO-2");

        assertRefused(() -> api.getPdf(" ", "Report", one, null));
        assertRefused(() -> api.getPdf("issue-fo.vm", "", one, null));
        assertRefused(() -> api.getPdf("issue-fo.vm", "Report", Collections.<Issue> emptyList(), null));
        // getPdf has one overload for a single Issue and one for a list, so the null is cast to
        // Issue to select the single-issue form.
        assertRefused(() -> api.getPdf("issue-fo.vm", "Report", (Issue) null, null));

        RenderingResult single = api.getPdf("issue-fo.vm", "Report", one, null);
        assertEquals("DEMO-1.pdf", single.getFileName());
        // A PDF file starts with the ASCII bytes "%PDF", so the first four bytes show the output
        // is a PDF.
        assertEquals("%PDF", new String(single.getBytes(), 0, 4, StandardCharsets.US_ASCII));
        RenderingResult several = api.getPdf("issue-fo.vm", "Report", Arrays.asList(one, two), null);
        assertEquals("Report.pdf", several.getFileName());
        // The bytes of the multi-issue result are read only to show that producing them does not
        // fail.
        several.getBytes();
    }

    /**
     * Runnable fits because these calls throw only unchecked exceptions. Any exception type other
     * than IllegalArgumentException escapes and fails the test.
     */
    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
            // the arguments are checked before rendering
        }
    }
}
