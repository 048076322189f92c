package com.galbevel.jira.plugin.betterexcel.service;

import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;

/**
 * The user is given by name, not as an ApplicationUser.
 */
public interface XlsViewVisibilityChecker {

	/**
	 * Returns if the View is visible for the given user and context.
	 */
	boolean isVisible(XlsView view, XlsViewContext context, String userName);
}
