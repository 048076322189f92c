package com.galbevel.jira.plugin.pdfview.service;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;

/**
 * Decides, for one view, one context and one username, whether the view is shown.
 */
public interface PdfViewVisibilityChecker {

	/**
	 * Check if the PDF View is visible for the specified context and the specified user
	 *
	 * @param context the PDF Context
	 * @param username the current username
	 * @return true if the PDF View is visible
	 */
	public boolean isVisible(PdfView view, PdfViewContext context, String username);

}
