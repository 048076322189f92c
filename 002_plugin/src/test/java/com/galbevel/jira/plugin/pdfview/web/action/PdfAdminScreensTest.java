/*
 * Uses the PDF admin screens through TestHost's HTTP helpers as admin, adding the XSRF token from
 * token() to requests that change state. Stored views are read back through a fresh
 * ManagePdfViewsAction, and resources through PdfResourceManager. The @After method resets views
 * and resources with santa=1, so each test starts from the defaults. The tests cover moving views,
 * saving and validating a view, deleting, listing and resetting resources, the resource forms and
 * the about page.
 */
package com.galbevel.jira.plugin.pdfview.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import jirahost.TestHost;
import org.junit.After;
import org.junit.Test;

/**
 * The PDF administration screens, used over HTTP as a browser does, as the descriptor maps them.
 */
public class PdfAdminScreensTest {
    private static final String REST = "/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf-resource/";

    @After
    public void restoreTheDefaults() throws Exception {
        // Only a reset with santa=1 restores the defaults; the tests below show that a reset
        // without it keeps the added view or resource.
        TestHost.httpGet("/secure/pdf-views!reset.jspa?santa=1&" + token(), "admin");
        TestHost.httpGet("/secure/pdf-resources!reset.jspa?santa=1&" + token(), "admin");
    }

    @Test
    public void movesTheViewsAndResetsThemOnlyWithSanta() throws Exception {
        List<String> defaults = viewNames();
        // id=0 creates a view, and index 10000 places it after the defaults; a second view is
        // added so "Test moved" has a neighbour to move past.
        post("/secure/pdf-view!save.jspa", token() + "&id=0&index=10000&name=Test+first&contexts=DASHBOARD&templateName=test.vm");
        post("/secure/pdf-view!save.jspa", token() + "&id=0&index=10000&name=Test+moved&contexts=DASHBOARD&templateName=test.vm");
        int id = view("Test moved").getId();
        // With the defaults plus the two test views, the last position is defaults.size() + 1.
        int last = defaults.size() + 1;

        String[] moves = {"moveFirst", "moveDown", "moveLast", "moveUp"};
        // The expected positions after each move in turn: with 3 defaults there are 5 views, so
        // first, down, last and up give 0, 1, 4 and 3.
        int[] positions = {0, 1, last, last - 1};
        for (int i = 0; i < moves.length; i++) {
            // Each move answers with a 302 redirect, and the index is checked after every step, so
            // the moves build on each other.
            assertEquals(302, TestHost.httpGet("/secure/pdf-views!" + moves[i] + ".jspa?id=" + id + "&" + token(), "admin").statusCode());
            assertEquals(moves[i], positions[i], viewNames().indexOf("Test moved"));
        }
        // carol is not an administrator and gets a page asking her to sign in as one.
        assertTrue(TestHost.text(TestHost.httpGet("/secure/pdf-views.jspa", "carol")).contains("signed in as an administrator"));

        TestHost.httpGet("/secure/pdf-views!reset.jspa?" + token(), "admin");
        assertTrue(viewNames().contains("Test first"));
        TestHost.httpGet("/secure/pdf-views!reset.jspa?santa=1&" + token(), "admin");
        assertEquals(defaults, viewNames());
    }

    @Test
    public void savesUpdatesRejectsABadNameAndDeletesAView() throws Exception {
        // The empty visibleForUsers value is dropped, so the stored set is [bob], and both
        // contexts parameters are collected into one set.
        assertEquals(302, post("/secure/pdf-view!save.jspa", token() + "&id=0&index=10000&name=Test+view&contexts=ISSUE_NAVIGATOR&contexts=DASHBOARD"
                + "&templateName=test.vm&visibleForUsers=bob&visibleForUsers=").statusCode());
        PdfView view = view("Test view");
        assertEquals(EnumSet.of(PdfViewContext.ISSUE_NAVIGATOR, PdfViewContext.DASHBOARD), view.getContexts());
        assertEquals("[bob]", view.getVisibleForUsers().toString());
        assertTrue(TestHost.text(TestHost.httpGet("/secure/pdf-view!update.jspa?id=" + view.getId(), "admin")).contains("value=\"DASHBOARD\" checked"));

        // Saving an existing id replaces the contexts as a whole, so only TEMPO remains.
        post("/secure/pdf-view!save.jspa", token() + "&id=" + view.getId() + "&index=0&name=Test+renamed&contexts=TEMPO&templateName=test.vm");
        assertEquals(EnumSet.of(PdfViewContext.TEMPO), view("Test renamed").getContexts());

        // The rejected save answers 200 with the form shown again, holding the entered "a/b" and
        // the error message, and the stored name does not change.
        HttpResponse<byte[]> input = post("/secure/pdf-view!save.jspa", token() + "&id=" + view.getId() + "&index=0&name=a%2Fb&templateName=test.vm");
        assertEquals(200, input.statusCode());
        assertTrue(TestHost.text(input).contains("value=\"a/b\""));
        assertTrue(TestHost.text(input).contains("Name cannot be empty"));
        assertEquals("Test renamed", view("Test renamed").getName());

        // A save without templateName reports the blank template and creates no view.
        assertTrue(TestHost.text(post("/secure/pdf-view!save.jspa", token() + "&id=0&index=10000&name=Test+untemplated")).contains("Template name cannot be blank"));
        assertNull(view("Test untemplated"));

        // A delete without the XSRF token is refused with 403; the same request with the token
        // deletes and redirects.
        assertEquals(403, TestHost.httpGet("/secure/pdf-view!delete.jspa?id=" + view.getId(), "admin").statusCode());
        assertEquals(302, TestHost.httpGet("/secure/pdf-view!delete.jspa?id=" + view.getId() + "&" + token(), "admin").statusCode());
        assertNull(view("Test renamed"));
    }

    @Test
    public void listsTheResourcesAndResetsThemOnlyWithSanta() throws Exception {
        PdfResourceManager resources = TestHost.plugin().component(PdfResourceManager.class);
        int defaults = resources.findAll().size();
        int id = createResource("test.vm");
        assertTrue(TestHost.text(TestHost.httpGet("/secure/pdf-resources.jspa", "admin")).contains("<td>test.vm</td>"));

        // A reset without santa=1 keeps test.vm, and only the following santa=1 reset removes it
        // and restores the default count.
        TestHost.httpGet("/secure/pdf-resources!reset.jspa?" + token(), "admin");
        assertEquals("test.vm", resources.findById(id).getName());
        TestHost.httpGet("/secure/pdf-resources!reset.jspa?santa=1&" + token(), "admin");
        assertNull(resources.findById(id));
        assertEquals(defaults, resources.findAll().size());
    }

    @Test
    public void showsTheResourceFormsAndDeletesAResource() throws Exception {
        // The create form posts to the REST resource with id 0, and the update form posts to the
        // resource's own id.
        assertTrue(TestHost.text(TestHost.httpGet("/secure/pdf-resource!create.jspa", "admin")).contains("action=\"" + REST + "0\""));
        int id = createResource("test.vm");
        String form = TestHost.text(TestHost.httpGet("/secure/pdf-resource!update.jspa?id=" + id, "admin"));
        assertTrue(form.contains("action=\"" + REST + id + "\""));
        // The stored content appears escaped inside the textarea.
        assertTrue(form.contains("&lt;fo:root/&gt;</textarea>"));

        assertEquals(302, TestHost.httpGet("/secure/pdf-resource!delete.jspa?id=" + id + "&" + token(), "admin").statusCode());
        assertNull(TestHost.plugin().component(PdfResourceManager.class).findById(id));
    }

    @Test
    public void showsTheStaticPage() throws Exception {
        assertTrue(TestHost.text(TestHost.httpGet("/secure/pdf-about.jspa", "admin")).contains("<h1>PDF exporter</h1>"));
    }

    private static int createResource(String name) throws Exception {
        // The content parameter is the percent-encoded form of "<fo:root/>", and the REST response
        // body is the new id as plain text.
        return Integer.parseInt(TestHost.text(post(REST + 0, "name=" + name + "&description=&content=%3Cfo%3Aroot%2F%3E")));
    }

    private static HttpResponse<byte[]> post(String path, String form) throws Exception {
        return TestHost.postForm(path, form, "admin");
    }

    private static String token() {
        return "atl_token=" + TestHost.xsrfToken("admin");
    }

    private static List<String> viewNames() {
        List<String> names = new ArrayList<>();
        // A new action is created on each call, so the list reflects the current stored order
        // after a move or reset.
        for (PdfView view : TestHost.plugin().create(ManagePdfViewsAction.class).getPdfViews()) {
            names.add(view.getName());
        }
        return names;
    }

    private static PdfView view(String name) {
        for (PdfView view : TestHost.plugin().create(ManagePdfViewsAction.class).getPdfViews()) {
            if (view.getName().equals(name)) {
                return view;
            }
        }
        // null when no view has the name, which the tests use to assert that a view is absent.
        return null;
    }
}
