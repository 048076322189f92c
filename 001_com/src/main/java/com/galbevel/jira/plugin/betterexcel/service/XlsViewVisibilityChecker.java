package com.galbevel.jira.plugin.betterexcel.service;

import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;

/**
 * The user is the logged-in one; contextJql is the JQL of the context (e.g. "issue = ABC-1").
 */
public interface XlsViewVisibilityChecker {

	/**
	 * Returns if the View is visible for the given user and context.
	 */
	boolean isVisible(XlsView view, XlsViewContext context, String contextJql);
}
