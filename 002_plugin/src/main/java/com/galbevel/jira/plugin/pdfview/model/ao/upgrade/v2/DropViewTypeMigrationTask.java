/*
 * Active Objects schema upgrade to model version 2. It logs the step and has Active Objects
 * migrate destructively to the PdfViewAo and PdfResourceAo definitions, so any column those
 * entities no longer declare is dropped with its data. The currentVersion argument is not
 * consulted.
 */
package com.galbevel.jira.plugin.pdfview.model.ao.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.galbevel.jira.plugin.pdfview.model.ao.PdfResourceAo;
import com.galbevel.jira.plugin.pdfview.model.ao.PdfViewAo;

import org.apache.log4j.Logger;

/**
 * Upgrade task for dropping the TYPE column from PDF_VIEW table
 */
public class DropViewTypeMigrationTask implements ActiveObjectsUpgradeTask {
    private static Logger log = Logger.getLogger(DropViewTypeMigrationTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.info("Dropping the PDF_VIEW.TYPE column");
        ao.migrateDestructively(PdfViewAo.class, PdfResourceAo.class);
    }
}
