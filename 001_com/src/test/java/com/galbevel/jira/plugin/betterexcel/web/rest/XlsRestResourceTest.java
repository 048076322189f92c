/*
 * Drives the export endpoint over HTTP on the test host and checks status codes, error texts and
 * the file name taken from Content-Disposition. For one export it also opens the returned workbook
 * and reads its first cell. Views are found by name among those the XlsViewManager holds. A view a
 * test creates is deleted, and a host property a test changes is restored, in finally blocks, so
 * later tests see the seeded state.
 */
package com.galbevel.jira.plugin.betterexcel.web.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewManager;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import jirahost.JiraData;
import jirahost.TestHost;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The export of the issues found by JQL or a saved filter, over HTTP.
 */
public class XlsRestResourceTest {

    /**
     * Package-private so MenuRestResourceTest can build the same render URLs. When no view has the
     * name, it fails the test with AssertionError instead of returning an id.
     */
    static int viewId(String name) {
        for (XlsView view : TestHost.plugin().component(XlsViewManager.class).findAll()) {
            if (view.getName().equals(name)) {
                return view.getId();
            }
        }
        throw new AssertionError("No view " + name);
    }

    private static HttpResponse<byte[]> render(int viewId, String query, String user) throws Exception {
        return TestHost.httpGet("/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls/xls-view/" + viewId + "/render?" + query, user);
    }

    private static String fileName(HttpResponse<byte[]> response) {
        // Keeps only the text between the quotes after filename=. For example, a header ending in
        // filename="DEMO-1.xlsx" gives DEMO-1.xlsx. Optional.get throws NoSuchElementException
        // when the header is absent.
        return response.headers().firstValue("Content-Disposition").get().replaceAll(".*filename=\"([^\"]*)\".*", "$1");
    }

    @Test
    public void unknownViewOrFilterIsABadRequest() throws Exception {
        // Both failure cases answer 400 with a plain text body: first an id no view has, then a
        // known view with a filter id that does not exist.
        HttpResponse<byte[]> response = render(999999, "context=issue_navigator&jql=project%3DDEMO", "admin");

        assertEquals(400, response.statusCode());
        assertEquals("XLS view with the ID <999999> not found.", TestHost.text(response));
        response = render(viewId("Issue list"), "context=issue_navigator&filterId=999", "admin");
        assertEquals(400, response.statusCode());
        assertEquals("Filter with the ID <999> not found.", TestHost.text(response));
    }

    @Test
    public void exportsTheUnlicensedWorkbookNamedAfterTheViewOrTheSingleIssue() throws Exception {
        HttpResponse<byte[]> response = render(viewId("Issue list"), "context=issue_navigator&jql=project%3DDEMO", "admin");

        assertEquals(200, response.statusCode());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", response.headers().firstValue("Content-Type").get());
        // A multi-issue export is named after the view followed by " (Demo Jira)", while the
        // single-issue view's file is named after the issue key.
        assertEquals("Issue list (Demo Jira).xlsx", fileName(response));
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.body()))) {
            // Without a license, the first cell of the first sheet holds the "is not licensed"
            // notice.
            assertTrue(workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue().contains("is not licensed"));
        }

        assertEquals("DEMO-1.xlsx", fileName(render(viewId("Single issue"), "context=single_issue_view&jql=issue%3DDEMO-1", "admin")));
    }

    @Test
    public void refusesAViewRestrictedToAGroupTheUserLacks() throws Exception {
        XlsViewManager manager = TestHost.plugin().component(XlsViewManager.class);
        // The view is limited to the "developers" group. The test expects carol to be refused with
        // 403 and bob to get 200 for the same request, so the seeded users must differ in that
        // group.
        int id = manager.createView("Developers only", 99, EnumSet.of(XlsViewContext.ISSUE_NAVIGATOR), "", "issue-navigator.xlsx",
                Collections.singleton("developers"), Collections.<String>emptySet(), "");
        try {
            HttpResponse<byte[]> response = render(id, "context=issue_navigator&jql=project%3DDEMO", "carol");

            assertEquals(403, response.statusCode());
            assertEquals("You are not allowed to render the Excel view with the ID <" + id + ">.", TestHost.text(response));
            assertEquals(200, render(id, "context=issue_navigator&jql=project%3DDEMO", "bob").statusCode());
        } finally {
            manager.deleteView(id);
        }
    }

    @Test
    public void refusesMoreIssuesThanTheLimitUnlessTempMaxStaysWithinIt() throws Exception {
        int id = viewId("Issue list");
        Map<String, String> properties = JiraData.get().properties;
        // put returns the previous value, which is kept so the finally block can put it back. With
        // the limit at 2, the 4 DEMO issues exceed it, while tempMax=2 keeps the export within it
        // and gets 200.
        String limit = properties.put("jira.search.views.max.limit", "2");
        try {
            HttpResponse<byte[]> tooMany = render(id, "context=issue_navigator&jql=project%3DDEMO", "admin");
            assertEquals(403, tooMany.statusCode());
            assertTrue(TestHost.text(tooMany).startsWith("The 4 issues to export exceeded the maximum allowed 2."));
            assertEquals(200, render(id, "context=issue_navigator&jql=project%3DDEMO&tempMax=2", "admin").statusCode());

            // the saved filter finds 3 issues, but a JQL given with it replaces its query; the file keeps the filter's name
            assertEquals(403, render(id, "context=issue_navigator&filterId=10000", "admin").statusCode());
            HttpResponse<byte[]> filtered = render(id, "context=issue_navigator&filterId=10000&jql=key%3DDEMO-1", "admin");
            assertEquals(200, filtered.statusCode());
            assertEquals("Open demo issues.xlsx", fileName(filtered));
        } finally {
            properties.put("jira.search.views.max.limit", limit);
        }
    }
}
