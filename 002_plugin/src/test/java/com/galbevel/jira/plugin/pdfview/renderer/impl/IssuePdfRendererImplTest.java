/*
 * Drives IssuePdfRendererImpl's two stages: renderVmToFo evaluates a named Velocity resource
 * against a context from buildContext and writes an FO file, and renderFoToPdf turns that file
 * into a PDF. setUp gives each test fresh temp FO and PDF files and signs in as admin. Resources
 * added through createResource are recorded by id, and tearDown deletes them along with both
 * files, so the resource store returns to its defaults. The tests cover the default issue
 * template, the include tool, the error page with its tips and the temp-file lifecycle of render.
 */
package com.galbevel.jira.plugin.pdfview.renderer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.galbevel.jira.plugin.commons.util.RenderingResult;
import com.galbevel.jira.plugin.commons.util.TempFileCleaner;
import com.galbevel.jira.plugin.pdfview.renderer.IssuePdfRenderer;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jirahost.JiraData;
import jirahost.TestHost;
import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Template rendering behind the licence: Velocity to FO to PDF with the tools .
 */
public class IssuePdfRendererImplTest {

    /**
     * FO_START and FO_END wrap a template body in a minimal one-page A4 FO document with a single
     * block, so a test template only has to supply the inline content between them.
     */
    private static final String FO_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fo:root xmlns:fo=\"http://www.w3.org/1999/XSL/Format\">"
            + "<fo:layout-master-set><fo:simple-page-master master-name=\"A4\"><fo:region-body/></fo:simple-page-master></fo:layout-master-set>"
            + "<fo:page-sequence master-reference=\"A4\"><fo:flow flow-name=\"xsl-region-body\"><fo:block>";
    private static final String FO_END = "</fo:block></fo:flow></fo:page-sequence></fo:root>";

    private IssuePdfRendererImpl renderer;
    private PdfResourceManager resources;
    private final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
    /**
     * Holds the ids returned by createResource; tearDown deletes each one, even when the test
     * fails.
     */
    private final List<Integer> createdResources = new ArrayList<>();
    private File fo;
    private File pdf;

    @Before
    public void setUp() throws Exception {
        renderer = (IssuePdfRendererImpl) TestHost.plugin().component(IssuePdfRenderer.class);
        resources = TestHost.plugin().component(PdfResourceManager.class);
        TestHost.signIn("admin");
        fo = File.createTempFile("renderer-test-", ".fo");
        pdf = File.createTempFile("renderer-test-", ".pdf");
    }

    @After
    public void tearDown() {
        for (int id : createdResources) {
            resources.deleteResource(id);
        }
        FileUtils.deleteQuietly(fo);
        FileUtils.deleteQuietly(pdf);
    }

    @Test
    public void defaultTemplateRendersTheIssuesWithTheirDescriptionCommentsAndImages() throws Exception {
        List<Issue> issues = new ArrayList<>();
        for (String key : Arrays.asList("DEMO-1", "DEMO-2", "DEMO-3", "DEMO-4")) {
            // All four demo issues are rendered, and the assertions below check the first and the
            // last of them.
            issues.add(JiraData.get().issue(key));
        }
        // A null additional model is allowed (PdfApi documents it as optional).
        renderer.renderVmToFo("issue-fo.vm", fo, renderer.buildContext(null, authenticationContext, "Demo issues", issues, null));

        // The wiki description reaches the FO as formatted blocks.
        String foText = FileUtils.readFileToString(fo, "UTF-8");
        // The bold inline and the list block show that the wiki description was converted into FO
        // markup instead of being copied as raw text.
        assertTrue(foText.contains("<fo:inline font-weight=\"bold\">Export</fo:inline>"));
        assertTrue(foText.contains("<fo:list-block"));

        renderer.renderFoToPdf(fo, pdf, authenticationContext, null);
        try (PDDocument document = PDDocument.load(pdf)) {
            String text = new PDFTextStripper().getText(document);
            assertTrue(text.contains("DEMO-1 Export button missing on the issue page"));
            assertTrue(text.contains("DEMO-4 Document the export settings"));
            assertTrue(text.contains("Steps"));
            // The wiki heading marker must not appear literally, and an unresolved Velocity
            // reference would be printed as "$comment", so both absences show that the markup and
            // the comment loop were processed.
            assertFalse(text.contains("h2."));
            assertTrue(text.contains("Confirmed on the demo site."));
            assertTrue(text.contains("Bob Builder - 2026-11-03 11:00"));
            assertFalse(text.contains("$comment"));
            // Printed from the value that the Groovy script set.
            assertTrue(text.contains("4 issue(s): Open 2, In Progress 1, Resolved 1"));
            // chart.png of DEMO-1, resolved through the attachment manager.
            PDPage first = document.getPage(0);
            // An image embedded on a page shows up in PDFBox as a named XObject, so any name on
            // page 0 satisfies this check.
            assertTrue(first.getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void includeToolEvaluatesAnotherResourceInTheSameContext() throws Exception {
        // The included resource refers to $title, which the outer template never defines itself.
        createResource("test-included.vm", "Included for $title");
        // The include tool receives $ctx, the current context, so $title inside the included
        // resource resolves to "Demo" as set by context().
        createResource("test-include-fo.vm", FO_START + "$include.parse($ctx, 'test-included.vm')" + FO_END);

        renderer.renderVmToFo("test-include-fo.vm", fo, context());

        assertTrue(FileUtils.readFileToString(fo, "UTF-8").contains("Included for Demo"));
    }

    @Test
    public void problemsGiveTheErrorPageWithTheirTip() throws Exception {
        // A #foreach without #end cannot be parsed by Velocity, while the next resource parses but
        // names an element unknown to FO.
        createResource("test-velocity-error-fo.vm", FO_START + "#foreach($issue in $issues)" + FO_END);
        createResource("test-fo-error-fo.vm", FO_START + "<fo:no-such-element/>" + FO_END);

        // test-missing-fo.vm is never created; each of the three problems still yields a readable
        // PDF, and that PDF carries the tip matching its cause.
        assertTrue(renderToText("test-missing-fo.vm").contains("Tip: check if the resource named <test-missing-fo.vm> exists"));
        assertTrue(renderToText("test-velocity-error-fo.vm").contains("Tip: probably there is a syntax error in the Velocity template"));
        assertTrue(renderToText("test-fo-error-fo.vm").contains("Tip: there may be a syntax error in the FO document"));
    }

    @Test
    public void renderDeletesTheFoAndTheStreamDeletesThePdfWhenClosed() throws Exception {
        // Only files with the cleanable prefix are snapshotted, so the difference after render is
        // exactly what render left behind.
        Set<File> before = tempFiles();

        RenderingResult result = renderer.render(authenticationContext, null, "issue-fo.vm", "Demo",
                Collections.singletonList(JiraData.get().issue("DEMO-2")), Collections.emptyMap());

        Set<File> created = tempFiles();
        created.removeAll(before);
        // Exactly one new file remains and it is the PDF, so the intermediate FO has already been
        // deleted when render returns.
        assertEquals(1, created.size());
        File pdfFile = created.iterator().next();
        assertTrue(pdfFile.getName().endsWith(".pdf"));
        try (InputStream in = result.getInputStream()) {
            // A PDF starts with the '%' of its header, so reading one byte shows that the stream
            // serves the PDF.
            assertEquals('%', in.read());
        }
        // The file is gone once the stream is closed, so closing the result's stream is what
        // deletes the PDF.
        assertFalse(pdfFile.exists());
    }

    private String renderToText(String templateName) throws Exception {
        renderer.renderVmToFo(templateName, fo, context());
        renderer.renderFoToPdf(fo, pdf, authenticationContext, null);
        try (PDDocument document = PDDocument.load(pdf)) {
            // Whitespace runs collapse to single spaces so that a tip wrapped over several lines
            // in the PDF still matches the one-line expected text.
            return new PDFTextStripper().getText(document).replaceAll("\\s+", " ");
        }
    }

    private Map<String, Object> context() {
        return renderer.buildContext(null, authenticationContext, "Demo", Collections.emptyList(), Collections.emptyMap());
    }

    private void createResource(String name, String content) {
        createdResources.add(resources.createResource(name, "test", content));
    }

    private static Set<File> tempFiles() {
        // Filtering by TempFileCleaner's prefix counts only the plugin's cleanable files, so other
        // files in the temp directory do not disturb the before-and-after difference.
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith(TempFileCleaner.CLEANABLE_TEMP_FILE_NAME_PREFIX));
        return new HashSet<>(Arrays.asList(files));
    }
}
