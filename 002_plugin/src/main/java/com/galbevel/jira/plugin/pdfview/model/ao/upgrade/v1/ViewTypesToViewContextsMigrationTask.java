/*
 * Runs as the Active Objects upgrade task for model version 1 and converts each PDF view's type
 * into a set of view contexts. It first migrates the schema to this package's entity, which
 * declares both the type and contexts columns. It then loads every PDF_VIEW row, looks up the
 * row's type in a fixed mapping and saves the encoded contexts.
 */
package com.galbevel.jira.plugin.pdfview.model.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Migrates existing enable/disable and view types operations to view contexts.
 */
public class ViewTypesToViewContextsMigrationTask implements ActiveObjectsUpgradeTask {

    private static Logger log = Logger.getLogger(ViewTypesToViewContextsMigrationTask.class);

    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // ALL adds only the single issue view to these, so DASHBOARD_ONLY is the only type that
        // yields the DASHBOARD context.
        final List<PdfViewContext> MULTI_ISSUE_CONTEXTS 
                = Arrays.asList(
                        PdfViewContext.ISSUE_NAVIGATOR,
                        PdfViewContext.JIRA_AGILE_BACKLOG,
                        PdfViewContext.JIRA_AGILE_BOARD,
                        PdfViewContext.JIRA_SERVICE_DESK,
                        PdfViewContext.TEMPO);

        // The ImmutableSet builders keep insertion order. MULTI_ISSUE_ONLY therefore encodes as
        // "ISSUE_NAVIGATOR,JIRA_AGILE_BACKLOG,JIRA_AGILE_BOARD,JIRA_SERVICE_DESK,TEMPO", and
        // DISABLED encodes as "", which decodes to a disabled view.
        final Map<PdfViewType, Set<PdfViewContext>> TYPE_TO_CONTEXT_MAPPING 
                = new ImmutableMap.Builder<PdfViewType, Set<PdfViewContext>>()
                        .put(PdfViewType.DISABLED, Collections.<PdfViewContext> emptySet())
                        .put(PdfViewType.DASHBOARD_ONLY, new ImmutableSet.Builder<PdfViewContext>().add(PdfViewContext.DASHBOARD).build())
                        .put(PdfViewType.SINGLE_ISSUE_ONLY, new ImmutableSet.Builder<PdfViewContext>().add(PdfViewContext.SINGLE_ISSUE_VIEW).build())
                        .put(PdfViewType.MULTI_ISSUE_ONLY, new ImmutableSet.Builder<PdfViewContext>().addAll(MULTI_ISSUE_CONTEXTS).build())
                        .put(PdfViewType.ALL, new ImmutableSet.Builder<PdfViewContext>().addAll(MULTI_ISSUE_CONTEXTS).add(PdfViewContext.SINGLE_ISSUE_VIEW).build())
                        .build();

        // The schema migration must run before find, so that the table has the type and contexts
        // columns this entity reads and writes.
        ao.migrate(PdfViewAo.class);

        PdfViewAo[] pdfViews = ao.find(PdfViewAo.class);

        log.info(String.format("Migrating %d views from using view types to view contexts", pdfViews.length));

        for (PdfViewAo pdfView : pdfViews) {
            // Each row is saved right after its contexts are set.
            pdfView.setContexts(PdfView.encodeContexts(TYPE_TO_CONTEXT_MAPPING.get(pdfView.getType())));
            pdfView.save();
        }
    }

}
