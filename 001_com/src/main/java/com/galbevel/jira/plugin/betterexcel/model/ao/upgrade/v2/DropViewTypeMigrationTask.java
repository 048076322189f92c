/*
 * Active Objects upgrade task that moves the plugin's schema to model version 2. It migrates the
 * view and resource entities destructively, which, as the log states, removes the TYPE column from
 * the XLS_VIEW table.
 */
package com.galbevel.jira.plugin.betterexcel.model.ao.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galbevel.jira.plugin.betterexcel.model.ao.XlsResourceAo;
import com.galbevel.jira.plugin.betterexcel.model.ao.XlsViewAo;

import org.apache.log4j.Logger;

public class DropViewTypeMigrationTask implements ActiveObjectsUpgradeTask {

    private static Logger log = Logger.getLogger(DropViewTypeMigrationTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.info("Dropping the XLS_VIEW.TYPE column");
        // A destructive migration makes the tables match the given entity classes, so any data in
        // the dropped column is discarded.
        ao.migrateDestructively(XlsViewAo.class, XlsResourceAo.class);
    }
}
