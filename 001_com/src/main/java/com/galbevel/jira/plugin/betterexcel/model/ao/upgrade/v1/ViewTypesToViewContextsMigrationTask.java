/*
 * Upgrades stored views to model version 1 by replacing each row's single view type with a set of
 * contexts. It first migrates the table through the upgrade-local entity, which keeps the old type
 * column beside the new contexts column. It then reads every row, maps its type through a fixed
 * table, and saves the comma-joined contexts back.
 */
package com.galbevel.jira.plugin.betterexcel.model.ao.upgrade.v1;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ViewTypesToViewContextsMigrationTask implements ActiveObjectsUpgradeTask {

    private static Logger log = Logger.getLogger(ViewTypesToViewContextsMigrationTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("1");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
      // ALL is built as these multi-issue contexts plus the single-issue view. STRUCTURE appears
      // in no mapping, so no migrated row receives it.
      List<XlsViewContext> MULTI_ISSUE_CONTEXTS = Arrays.asList(new XlsViewContext[]{
          XlsViewContext.ISSUE_NAVIGATOR,
          XlsViewContext.JIRA_AGILE_BACKLOG,
          XlsViewContext.JIRA_AGILE_BOARD,
          XlsViewContext.JIRA_SERVICE_DESK,
          XlsViewContext.TEMPO
      });
      Map<XlsViewType, Set<XlsViewContext>> TYPE_TO_CONTEXT_MAPPING = new ImmutableMap.Builder<XlsViewType, Set<XlsViewContext>>()
              .put(XlsViewType.DISABLED, Collections.emptySet())
              .put(XlsViewType.SINGLE_ISSUE_ONLY, new ImmutableSet.Builder<XlsViewContext>()
                      .add(XlsViewContext.SINGLE_ISSUE_VIEW)
                      .build())
              .put(XlsViewType.MULTI_ISSUE_ONLY, new ImmutableSet.Builder<XlsViewContext>()
                      .addAll(MULTI_ISSUE_CONTEXTS)
                      .build())
              .put(XlsViewType.ALL, new ImmutableSet.Builder<XlsViewContext>()
                      .addAll(MULTI_ISSUE_CONTEXTS)
                      .add(XlsViewContext.SINGLE_ISSUE_VIEW)
                      .build())
              .build();

        ao.migrate(XlsViewAo.class);
        XlsViewAo[] xlsViews = ao.find(XlsViewAo.class);
        log.info(String.format("Migrating %d views from using view types to view contexts", xlsViews.length));
        for (XlsViewAo xlsView : xlsViews) {
            // For example, SINGLE_ISSUE_ONLY becomes "SINGLE_ISSUE_VIEW". DISABLED maps to an
            // empty set, which encodes as an empty string and later decodes to a disabled view.
            xlsView.setContexts(XlsView.encodeContexts(TYPE_TO_CONTEXT_MAPPING.get(xlsView.getType())));
            xlsView.save();
        }
    }

}
