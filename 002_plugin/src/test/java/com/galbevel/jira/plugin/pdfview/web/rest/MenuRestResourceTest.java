/*
 * Reads the export menu JSON for a context as admin and checks its entries by substring. In the
 * issue navigator, the default view's entry links to its render URL with tempMax=1000, and no
 * single-issue entry is listed. A temporary dashboard view is then listed with a render URL built
 * from the dashboard id, without tempMax, and is deleted in finally.
 */
package com.galbevel.jira.plugin.pdfview.web.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;

import jirahost.TestHost;
import org.junit.Test;

/**
 * The export menu: the views visible in a context, with dashboard URLs in the dashboard context .
 */
public class MenuRestResourceTest {

    private static final String VIEW_URL = "/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf/pdf-view/";

    @Test
    public void listsTheVisibleViewsWithTheirRenderUrls() throws Exception {
        String menu = menu("issue_navigator");
        // The JSON must begin with the weight field, so the order of fields is part of what is
        // checked.
        assertTrue(menu.startsWith("{\"weight\":100,"));
        assertTrue(menu.contains("{\"label\":\"Issues (PDF)\",\"url\":\"" + VIEW_URL
                + PdfRestResourceTest.view(PdfViewContext.ISSUE_NAVIGATOR) + "/render?tempMax=1000\"}"));
        assertFalse(menu.contains("Issue (PDF)"));

        PdfViewManager views = TestHost.plugin().component(PdfViewManager.class);
        // Index 9999, DASHBOARD as the only context, no groups, users or JQL, so admin sees it in
        // the dashboard menu.
        int id = views.createView("Dashboard test", 9999, EnumSet.of(PdfViewContext.DASHBOARD), "", "issue-fo.vm",
                Collections.<String> emptySet(), Collections.<String> emptySet(), "");
        try {
            // The context value carries the dashboardId parameter after an &, and that id appears
            // in the entry's URL.
            menu = menu("DASHBOARD&dashboardId=10000");
            assertTrue(menu.contains("{\"label\":\"Dashboard test\",\"url\":\"" + VIEW_URL + id + "/dashboard/10000/render\"}"));
            assertFalse(menu.contains("tempMax"));
        } finally {
            views.deleteView(id);
        }
    }

    private static String menu(String context) throws Exception {
        return new String(TestHost.httpGet("/rest/com.galbevel.jira.plugin.pdfview/1.0/menu?context=" + context, "admin").body(),
                StandardCharsets.UTF_8);
    }
}
