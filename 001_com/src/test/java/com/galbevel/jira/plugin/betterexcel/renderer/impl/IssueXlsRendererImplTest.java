package com.galbevel.jira.plugin.betterexcel.renderer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.galbevel.jira.plugin.betterexcel.renderer.IssueXlsRenderer;
import com.galbevel.jira.plugin.betterexcel.renderer.WatermarkUtils;
import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;
import com.galbevel.jira.plugin.commons.compatibility.impl.LegacyTemplateIssue;
import com.galbevel.jira.plugin.commons.util.ClassHelperTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import jirahost.JiraData;
import jirahost.TestHost;
import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * Template rendering past the licence check, through the renderer's protected methods.
 */
public class IssueXlsRendererImplTest {

    private static IssueXlsRendererImpl renderer() {
        return (IssueXlsRendererImpl) TestHost.plugin().component(IssueXlsRenderer.class);
    }

    private static XlsResourceManager resources() {
        return TestHost.plugin().component(XlsResourceManager.class);
    }

    private static Map<String, Object> context(String... keys) {
        IssueXlsRendererImpl renderer = renderer();
        TestHost.signIn("admin");
        List<Issue> issues = new ArrayList<>();
        for (String key : keys) {
            issues.add(JiraData.get().issue(key));
        }
        return renderer.buildContext(new JiraAuthenticationContext(), "Report", issues, new HashMap<String, Object>());
    }

    private static XSSFWorkbook render(String name, byte[] template, Map<String, Object> context, HttpServletRequest request) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(renderer().renderXls(name, template, context, request)));
    }

    /** A one-sheet template with the given texts in the first row. */
    private static byte[] template(String... cells) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row row = workbook.createSheet().createRow(0);
            for (int i = 0; i < cells.length; i++) {
                row.createCell(i).setCellValue(cells[i]);
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private static String text(Sheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).getStringCellValue();
    }

    @Test
    public void rendersTheShippedTemplateWithItsTagsAndScript() throws Exception {
        Map<String, Object> context = context("DEMO-1", "DEMO-2");
        assertEquals("Report", context.get("title"));
        assertEquals(JiraData.get().user("admin"), context.get("user"));
        assertTrue(((List<?>) context.get("issues")).get(0) instanceof LegacyTemplateIssue);

        XSSFSheet sheet = render("issue-navigator.xlsx", resources().getResourceContentBinary("issue-navigator.xlsx"), context, null).getSheetAt(0);

        assertEquals("Report", text(sheet, 0, 0));
        assertEquals("Open: 1, In Progress: 1", text(sheet, 1, 0)); // by the script that <mt:execute> runs
        Cell key = sheet.getRow(3).getCell(0);
        assertEquals("DEMO-1", key.getStringCellValue());
        assertEquals("http://localhost:2990/browse/DEMO-1", key.getHyperlink().getAddress());
        assertEquals("Export button missing on the issue page", text(sheet, 3, 1));
        assertEquals("Bob Builder", text(sheet, 3, 3));
        Cell created = sheet.getRow(3).getCell(4);
        assertEquals(JiraData.get().issue("DEMO-1").getCreated().getTime(), created.getDateCellValue().getTime());
        assertEquals("yyyy-mm-dd", created.getCellStyle().getDataFormatString());
        assertEquals("0", sheet.getRow(3).getCell(5).getCellStyle().getDataFormatString());
        assertTrue(sheet.getRow(3).getCell(5).getNumericCellValue() > 0);
        assertEquals("DEMO-2", text(sheet, 4, 0));
        assertEquals("2 issues", text(sheet, 5, 0));
        assertTrue(sheet.getRow(5).getCell(0).getCellStyle().getFont().getBold()); // by the <mt:class> style
        assertTrue(sheet.getColumnWidth(1) > 30 * 256); // by <mt:autosize>, to fit the summaries
    }

    @Test
    public void unlimitedRowSizingMeasuresEveryCellOfTheRow() throws Exception {
        Sheet sheet = render("tall.xlsx", template("short", "one\ntwo\nthree", "<mt:autosize columns=\"false\" rowLimit=\"0\"/>"), context(), null).getSheetAt(0);

        assertTrue(sheet.getRow(0).getHeightInPoints() > 2 * sheet.getDefaultRowHeightInPoints());
    }

    @Test
    public void scriptReachesThePdfPluginsApiByClassName() throws Exception {
        ClassHelperTest.startPdfPlugin();
        int script = resources().createResource("pdf-api.groovy", "Finds the PDF API",
                "pdfApi = com.galbevel.jira.plugin.commons.util.ClassHelper.getOSGiComponentInstanceOfType("
                + "'com.galbevel.jira.plugin.pdfview', 'com.galbevel.jira.plugin.pdfview.api.PdfApi').getClass().getName()");
        try {
            Sheet sheet = render("script.xlsx", template("<mt:execute script=\"pdf-api.groovy\"/>", "${pdfApi}"), context(), null).getSheetAt(0);

            assertEquals("com.galbevel.jira.plugin.pdfview.api.impl.PdfApiImpl", text(sheet, 0, 1));
        } finally {
            resources().deleteResource(script);
        }
    }

    @Test
    public void devModeRunsScriptsFromTheFolderItNames() throws Exception {
        Path folder = Files.createTempDirectory("dev-resources");
        Files.write(folder.resolve("dev.groovy"), "devValue = 'from the folder'".getBytes(StandardCharsets.UTF_8));
        System.setProperty("jxls.dev.resourceDir", folder.toString());
        try {
            Sheet sheet = render("dev.xlsx", template("<mt:execute script=\"dev.groovy\"/>", "${devValue}"), context(), null).getSheetAt(0);

            assertEquals("from the folder", text(sheet, 0, 1));
        } finally {
            System.clearProperty("jxls.dev.resourceDir");
            FileUtils.deleteDirectory(folder.toFile());
        }
    }

    @Test
    public void coloursTheBlankCellsWhenAsked() throws Exception {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) && "blankcellcoloring".equals(args[0]) ? "" : null);

        Sheet sheet = render("blank.xlsx", template("${title}", ""), context(), request).getSheetAt(0);

        assertEquals(HSSFColor.HSSFColorPredefined.CORAL.getIndex(), sheet.getRow(0).getCell(1).getCellStyle().getFillForegroundColor());
        assertNotEquals(HSSFColor.HSSFColorPredefined.CORAL.getIndex(), sheet.getRow(0).getCell(0).getCellStyle().getFillForegroundColor());
    }

    @Test
    public void fallsBackToTheErrorAndTooManyRendersWorkbooks() throws Exception {
        Sheet error = render("broken.xlsx", template("<jt:forEach items=\"${issues}\" var=\"issue\">${issue.key}"), context("DEMO-1"), null).getSheetAt(0);
        assertEquals("Tip: probably a syntax error in the Excel template <broken.xlsx>.", text(error, 1, 0));
        assertTrue(text(error, 2, 0).contains("Exception"));

        Sheet busy = render("etc/cr.xlsx", resources().getClassPathResourceContentBinary("etc/cr.xlsx"), context(), null).getSheetAt(0);
        assertTrue(text(busy, 0, 0).contains("(at most " + Integer.MAX_VALUE + ")"));
    }

    @Test
    public void structureItemListenerGroupsRowsByDepth() throws Exception {
        Map<String, Object> context = context();
        List<Map<String, Object>> items = Arrays.asList(Collections.<String, Object>singletonMap("depth", 0), Collections.<String, Object>singletonMap("depth", 1),
                Collections.<String, Object>singletonMap("depth", 1), Collections.<String, Object>singletonMap("depth", 0));
        context.put("structureItems", items);

        XSSFSheet sheet = render("structure.xlsx", template("<jt:forEach items=\"${structureItems}\" var=\"structureItem\" "
                + "onLoopProcessed=\"${structureItemTagLoopListener}\">${structureItem.depth}</jt:forEach>"), context, null).getSheetAt(0);

        assertEquals(Arrays.asList(0, 1, 1, 0), Arrays.asList(sheet.getRow(0).getOutlineLevel(), sheet.getRow(1).getOutlineLevel(),
                sheet.getRow(2).getOutlineLevel(), sheet.getRow(3).getOutlineLevel()));
    }

    @Test
    public void watermarkIsTheBackgroundPictureOfEverySheet() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            workbook.createSheet();
            workbook.createSheet();

            WatermarkUtils.setEvaluationWatermarkImage(workbook);

            assertEquals(1, workbook.getAllPictures().size());
            for (Sheet sheet : workbook) {
                String xml = ((XSSFSheet) sheet).getCTWorksheet().xmlText();
                String id = xml.replaceAll("(?s).*<\\w+:picture \\w+:id=\"([^\"]+)\".*", "$1");
                assertEquals(XSSFRelation.IMAGES.getRelation(), ((XSSFSheet) sheet).getPackagePart().getRelationship(id).getRelationshipType());
            }
        }
    }
}
