/*
 * Starts a fresh PluginContainer on data with views stored in the older type-based form, and runs
 * the upgrade. It then checks each named view's contexts and disabled flag, the model version, and
 * that no stored row keeps a type.
 */
package com.galbevel.jira.plugin.pdfview.model.ao.upgrade.v1;

import static com.galbevel.jira.plugin.pdfview.model.PdfViewContext.DASHBOARD;
import static com.galbevel.jira.plugin.pdfview.model.PdfViewContext.ISSUE_NAVIGATOR;
import static com.galbevel.jira.plugin.pdfview.model.PdfViewContext.JIRA_AGILE_BACKLOG;
import static com.galbevel.jira.plugin.pdfview.model.PdfViewContext.JIRA_AGILE_BOARD;
import static com.galbevel.jira.plugin.pdfview.model.PdfViewContext.JIRA_SERVICE_DESK;
import static com.galbevel.jira.plugin.pdfview.model.PdfViewContext.SINGLE_ISSUE_VIEW;
import static com.galbevel.jira.plugin.pdfview.model.PdfViewContext.TEMPO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import jirahost.JiraData;
import jirahost.PluginContainer;
import org.junit.Test;

/**
 * Views stored with a view type are upgraded to view contexts at start, and the type column is dropped.
 */
public class ViewUpgradeTest {

    @Test
    public void upgradesViewTypesToContextsAndDropsTheTypeColumn() throws Exception {
        PluginContainer plugin = new PluginContainer(getClass().getClassLoader());
        // The path is relative to the working directory, so the test must run from inside a module
        // folder next to stubs.
        plugin.upgrade(JiraData.read(new File("../stubs/data/jira-data-upgrade.json")));

        Map<String, PdfView> views = new HashMap<>();
        for (PdfView view : plugin.component(PdfViewManager.class).findAll()) {
            views.put(view.getName(), view);
        }
        // "Old multi" maps to these five contexts, and "Old all" maps to the same five plus
        // SINGLE_ISSUE_VIEW. That is why the set is extended in place instead of built again.
        EnumSet<PdfViewContext> multi = EnumSet.of(ISSUE_NAVIGATOR, JIRA_AGILE_BACKLOG, JIRA_AGILE_BOARD, JIRA_SERVICE_DESK, TEMPO);
        assertEquals(multi, views.get("Old multi").getContexts());
        multi.add(SINGLE_ISSUE_VIEW);
        assertEquals(multi, views.get("Old all").getContexts());
        assertEquals(EnumSet.of(SINGLE_ISSUE_VIEW), views.get("Old single").getContexts());
        assertTrue(views.get("Old disabled").isDisabled());
        assertEquals(EnumSet.of(DASHBOARD), views.get("Old dashboard").getContexts());

        // After the upgrade, the ActiveObjects model version reads "2" and every stored PdfViewAo
        // row gives a null type.
        assertEquals("2", plugin.getActiveObjects().getModelVersion().toString());
        for (PdfViewAo stored : plugin.getActiveObjects().find(PdfViewAo.class)) {
            assertNull(stored.getType());
        }
    }
}
