/*
 * Calls the render endpoint as admin with the default view of a context and checks the PDF
 * headers, the filename chosen for JQL, a saved filter or a single issue, and the body. It also
 * checks the refusals: 400 for an unknown view or filter, 403 for a view requested in a context it
 * is not enabled for, and 403 when the issues exceed jira.search.views.max.limit unless tempMax
 * stays within it. view(context) is package-visible and also used by MenuRestResourceTest.
 */
package com.galbevel.jira.plugin.pdfview.web.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import jirahost.JiraData;
import jirahost.TestHost;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * Issues found by JQL or a saved filter exported through a PDF view .
 */
public class PdfRestResourceTest {

    @Test
    public void rendersTheIssuesOfAQueryOrAFilterInline() throws Exception {
        HttpResponse<byte[]> response = render(view(PdfViewContext.ISSUE_NAVIGATOR), "issue_navigator", "jql=" + encode("project = DEMO"));
        assertEquals(200, response.statusCode());
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").get());
        // inline lets the browser display the PDF, and the filename depends on the source: the JQL
        // search here, the filter name with the same suffix next, and the issue key for a single
        // issue.
        assertEquals("inline;Filename=\"Demo Jira.pdf\"", response.headers().firstValue("Content-Disposition").get());
        // The body must start with the four ASCII bytes of a PDF header.
        assertEquals("%PDF", new String(response.body(), 0, 4, StandardCharsets.US_ASCII));
        try (PDDocument document = PDDocument.load(response.body())) {
            assertTrue(new PDFTextStripper().getText(document).contains("License Expired"));
        }

        response = render(view(PdfViewContext.ISSUE_NAVIGATOR), "issue_navigator", "filterId=10000");
        assertEquals("inline;Filename=\"Open demo issues (Demo Jira).pdf\"", response.headers().firstValue("Content-Disposition").get());
        response = render(view(PdfViewContext.SINGLE_ISSUE_VIEW), "single_issue_view", "jql=" + encode("key = DEMO-2"));
        assertEquals("inline;Filename=\"DEMO-2.pdf\"", response.headers().firstValue("Content-Disposition").get());
    }

    @Test
    public void refusesAnUnknownOrHiddenViewAndTooManyIssues() throws Exception {
        String demo = "jql=" + encode("project = DEMO");
        // Both an unknown view id and an unknown filter id give 400, not 403.
        assertEquals(400, render(99999, "issue_navigator", demo).statusCode());
        assertEquals(400, render(view(PdfViewContext.ISSUE_NAVIGATOR), "issue_navigator", "filterId=999").statusCode());
        // The single-issue view is not enabled in the issue navigator context, so it is refused
        // with 403.
        assertEquals(403, render(view(PdfViewContext.SINGLE_ISSUE_VIEW), "issue_navigator", demo).statusCode());

        Map<String, String> properties = JiraData.get().properties;
        // put returns the previous value, which finally puts back; a limit of 3 is below the 4
        // issues of project DEMO.
        String limit = properties.put("jira.search.views.max.limit", "3");
        try {
            HttpResponse<byte[]> response = render(view(PdfViewContext.ISSUE_NAVIGATOR), "issue_navigator", demo);
            assertEquals(403, response.statusCode());
            // The body gives both numbers, the 4 issues found and the maximum of 3.
            assertTrue(new String(response.body(), StandardCharsets.UTF_8).startsWith("The 4 issues to export exceeded the maximum allowed 3."));
            // A tempMax within the limit exports the first issues.
            assertEquals(200, render(view(PdfViewContext.ISSUE_NAVIGATOR), "issue_navigator", demo + "&tempMax=3").statusCode());
        } finally {
            properties.put("jira.search.views.max.limit", limit);
        }
    }

    private static HttpResponse<byte[]> render(int viewId, String context, String query) throws Exception {
        return TestHost.httpGet(String.format("/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf/pdf-view/%d/render?context=%s&%s",
                viewId, context, query), "admin");
    }

    /** The default view of the context. */
    static int view(PdfViewContext context) {
        // Returns the id of the first view from findAll enabled in the context, so the result
        // depends on the stored order of the views.
        for (PdfView view : TestHost.plugin().component(PdfViewManager.class).findAll()) {
            if (view.isVisibleInContext(context)) {
                return view.getId();
            }
        }
        throw new IllegalStateException("No view in " + context);
    }

    private static String encode(String text) {
        // Form-encodes the query, so "project = DEMO" becomes "project+%3D+DEMO".
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
