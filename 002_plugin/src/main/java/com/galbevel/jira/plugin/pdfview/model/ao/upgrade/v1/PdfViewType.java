package com.galbevel.jira.plugin.pdfview.model.ao.upgrade.v1;

/**
 * Legacy PDF view type, replaced by view contexts.
 */
enum PdfViewType {
    /**
     * The migration task maps each constant to a fixed set of view contexts.
     */
    DISABLED,
    SINGLE_ISSUE_ONLY,
    MULTI_ISSUE_ONLY,
    ALL,
    DASHBOARD_ONLY;
}
