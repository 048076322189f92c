package com.galbevel.jira.plugin.betterexcel.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.galbevel.jira.plugin.betterexcel.api.XlsApi;
import com.galbevel.jira.plugin.betterexcel.api.XlsRenderingResult;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import jirahost.JiraData;
import jirahost.TestHost;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * Another plugin's code renders issues through the public XlsApi component.
 */
public class XlsApiImplTest {

    private static XlsApi api() {
        TestHost.get();
        return ComponentAccessor.getOSGiComponentInstanceOfType(XlsApi.class);
    }

    @Test
    public void rejectsABlankTemplateOrTitleAndAnEmptyOrNullHoldingList() {
        XlsApi api = api();
        Issue issue = JiraData.get().issue("DEMO-1");

        assertThrows(IllegalArgumentException.class, () -> api.getXls(" ", "Report", issue, null));
        assertThrows(IllegalArgumentException.class, () -> api.getXls("issue-navigator.xlsx", "", issue, null));
        assertThrows(IllegalArgumentException.class, () -> api.getXls("issue-navigator.xlsx", "Report", Collections.<Issue>emptyList(), null));
        assertThrows(IllegalArgumentException.class, () -> api.getXls("issue-navigator.xlsx", "Report", Arrays.asList(issue, null), null));
    }

    @Test
    public void namesTheWorkbookAfterTheKeyOfOneIssueOrTheTitleOfSeveral() throws Exception {
        XlsApi api = api();
        TestHost.signIn("admin");
        Issue first = JiraData.get().issue("DEMO-1");

        XlsRenderingResult one = api.getXls("issue-navigator.xlsx", "Report", first, new HashMap<String, Object>());
        assertEquals("DEMO-1.xlsx", one.getFileName());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(one.getBytes()))) {
            assertTrue(workbook.getSheetAt(0).getRow(0).getCell(0).getStringCellValue().contains("is not licensed"));
        }
        XlsRenderingResult several = api.getXls("issue-navigator.xlsx", "Report",
                Arrays.asList(first, JiraData.get().issue("DEMO-2")), new HashMap<String, Object>());
        assertEquals("Report.xlsx", several.getFileName());
    }
}
