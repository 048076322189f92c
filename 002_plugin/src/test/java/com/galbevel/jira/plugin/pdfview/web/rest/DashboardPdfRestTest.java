/*
 * Requests the dashboard render endpoint for the first view enabled in DASHBOARD. carol gets a 200
 * PDF for dashboard 10000, admin gets 403 for the unknown id 99999, and carol gets 403 once the
 * dashboard is shared with a group she is not in.
 */
package com.galbevel.jira.plugin.pdfview.web.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;

import java.net.http.HttpResponse;

import jirahost.JiraData;
import jirahost.TestHost;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * A dashboard exported through the default dashboard view .
 */
public class DashboardPdfRestTest {

    /**
     * The two placeholders are the view id and the dashboard id.
     */
    private static final String RENDER = "/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf/pdf-view/%d/dashboard/%s/render";

    @Test
    public void rendersAVisibleDashboardAndRefusesAnUnknownOrHiddenOne() throws Exception {
        PdfView view = TestHost.plugin().component(PdfViewManager.class).findAll().stream()
                .filter(v -> v.isVisibleInContext(PdfViewContext.DASHBOARD)).findFirst().get();
        JiraData.DashboardData dashboard = JiraData.get().dashboard(10000);

        HttpResponse<byte[]> pdf = TestHost.httpGet(String.format(RENDER, view.getId(), 10000), "carol");
        assertEquals(200, pdf.statusCode());
        try (PDDocument document = PDDocument.load(pdf.body())) {
            // The PDF body is parsed and its text must contain "License Expired".
            assertTrue(new PDFTextStripper().getText(document).contains("License Expired"));
        }
        assertEquals(403, TestHost.httpGet(String.format(RENDER, view.getId(), 99999), "admin").statusCode());

        // Sharing with developers hides the dashboard from carol; finally empties the share groups
        // again for later tests.
        dashboard.shareGroups.add("developers");
        try {
            assertEquals(403, TestHost.httpGet(String.format(RENDER, view.getId(), 10000), "carol").statusCode());
        } finally {
            dashboard.shareGroups.clear();
        }
    }
}
