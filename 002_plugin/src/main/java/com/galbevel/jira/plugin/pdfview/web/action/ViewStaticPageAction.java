/*
 * Shows a static page: execute() always returns SUCCESS without loading any data.
 */
package com.galbevel.jira.plugin.pdfview.web.action;

import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;

public class ViewStaticPageAction extends AdministrativeOperationSupport {

	@Override
	public String execute() {
		return SUCCESS;
	}
}
