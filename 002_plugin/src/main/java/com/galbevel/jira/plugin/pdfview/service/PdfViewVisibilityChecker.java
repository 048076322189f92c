package com.galbevel.jira.plugin.pdfview.service;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;

/**
 * Decides, for one view, one context and the context's JQL, whether the view is shown to the
 * logged-in user.
 */
public interface PdfViewVisibilityChecker {

	/**
	 * Check if the PDF View is visible for the specified context and the specified user
	 *
	 * @param context the PDF Context
	 * @param contextJql the JQL of the context (e.g. "issue = ABC-1")
	 * @return true if the PDF View is visible
	 */
	public boolean isVisible(PdfView view, PdfViewContext context, String contextJql);

}
