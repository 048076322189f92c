/*
 * Renders the dashboard Velocity template to FO for dashboard 10000 with two extra gadgets
 * appended, then checks the FO for embedded PNG data URIs and the PDF text for each gadget's
 * heading and content. The steps run in order: build the context, write the FO, inspect it, then
 * convert the FO to PDF and extract its text with PDFBox. The dashboard's column list from
 * JiraData is changed in place, so the finally block removes the appended column and deletes both
 * temp files.
 */
package com.galbevel.jira.plugin.pdfview.renderer.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.galbevel.jira.plugin.pdfview.renderer.IssuePdfRenderer;
import com.galbevel.jira.plugin.pdfview.renderer.tool.GadgetTool;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jirahost.JiraData;
import jirahost.TestHost;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * The default dashboard template renders every gadget of the demo dashboard, behind the licence .
 */
public class DashboardTemplateTest {

    @Test
    public void rendersEveryGadgetOfTheDemoDashboard() throws Exception {
        // The cast is needed because the test calls renderVmToFo, buildContext and renderFoToPdf
        // on the implementation type.
        IssuePdfRendererImpl renderer = (IssuePdfRendererImpl) TestHost.plugin().component(IssuePdfRenderer.class);
        TestHost.signIn("admin");
        JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
        // An unconfigured gadget and one of a type the tool does not know, beside the demo gadgets.
        List<List<JiraData.GadgetData>> columns = JiraData.get().dashboard(10000).columns;
        // Appends a new last column: gadget 90 is a pie chart whose isConfigured pref is "false",
        // and gadget 91 is a clock with no prefs; the assertions below read the clock's URI back
        // as columns.get(2).get(1).
        columns.add(asList(gadget(90, "piechart", "false"), gadget(91, "clock", null)));
        File fo = File.createTempFile("dashboard-", ".fo");
        File pdf = File.createTempFile("dashboard-", ".pdf");
        try {
            // No issues are passed; the additional model carries the dashboard id as the string
            // "10000", and the title becomes the first expected line of the PDF text.
            renderer.renderVmToFo("dashboard-fo.vm", fo, renderer.buildContext(null, authenticationContext, "Demo dashboard",
                    Collections.emptyList(), Collections.singletonMap("dashboardId", "10000")));
            String foText = FileUtils.readFileToString(fo, "UTF-8");
            // The placeholder is read from the classpath next to GadgetTool, and the unconfigured
            // gadget must embed exactly those bytes, Base64-encoded, as a data URI.
            byte[] placeholder = IOUtils.toByteArray(GadgetTool.class.getResourceAsStream("gadget-not-configured.png"));
            assertTrue(foText.contains("url('data:image/png;base64," + Base64.encodeBase64String(placeholder) + "')"));
            // The count is exact, so any extra or missing embedded PNG fails the test, not only a
            // missing placeholder.
            assertEquals(7, StringUtils.countMatches(foText, "url('data:image/png;base64,"));

            renderer.renderFoToPdf(fo, pdf, authenticationContext, null);
            String text;
            try (PDDocument document = PDDocument.load(pdf)) {
                text = new PDFTextStripper().getText(document);
            }
            // Text extraction flattens table rows to space-separated cells, so a statistics row
            // reads as "Bob Builder 0 1 1" and the totals row as "Total 1 2 3".
            for (String expected : asList("Demo dashboard", "Average Age Chart: Demo Project", "Pie Chart: Open demo issues",
                    "Created vs. Resolved Chart: Demo Project", "Time Since Chart: Demo Project",
                    "Recently Created Chart: Demo Project", "Resolution Time: Demo Project", "Alice Admin 1 33%",
                    "Filter Results: Open demo issues", "DEMO-1", "DEMO-2", "DEMO-4",
                    "Two Dimensional Filter Statistics: Open demo issues", "Bob Builder 0 1 1", "Total 1 2 3",
                    "Welcome to the demo dashboard.", "Gadget <90> is not configured yet.",
                    "Unsupported gadget: " + columns.get(2).get(1).uri)) {
                assertTrue(expected, text.contains(expected));
            }
            // DEMO-1, DEMO-2 and DEMO-4 must appear, but DEMO-3 must not appear anywhere in the
            // PDF text.
            assertFalse(text.contains("DEMO-3"));
        } finally {
            // The column list was changed in place and is shared through JiraData.get(), so the
            // appended column is removed before any later test reads the dashboard.
            columns.remove(columns.size() - 1);
            FileUtils.deleteQuietly(fo);
            FileUtils.deleteQuietly(pdf);
        }
    }

    /**
     * Builds a gadget whose URI ends in the type followed by "-gadget.xml", so "clock" gives
     * ".../gadgets/clock-gadget.xml"; a null configured value leaves the isConfigured pref unset.
     */
    private static JiraData.GadgetData gadget(long id, String type, String configured) {
        JiraData.GadgetData gadget = new JiraData.GadgetData();
        gadget.id = id;
        gadget.uri = "rest/gadgets/1.0/g/com.atlassian.jira.gadgets/gadgets/" + type + "-gadget.xml";
        if (configured != null) {
            gadget.prefs.put("isConfigured", configured);
        }
        return gadget;
    }
}
