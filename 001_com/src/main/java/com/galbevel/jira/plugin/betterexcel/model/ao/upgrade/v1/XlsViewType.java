/*
 * The older per-view setting, which the migration task maps to context sets.
 */
package com.galbevel.jira.plugin.betterexcel.model.ao.upgrade.v1;

enum XlsViewType {

    DISABLED, SINGLE_ISSUE_ONLY, MULTI_ISSUE_ONLY, ALL

}
