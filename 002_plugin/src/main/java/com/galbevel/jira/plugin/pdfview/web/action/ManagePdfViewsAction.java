/*
 * Lists PDF views for administrators and changes their order: the id request parameter picks the
 * view that moves first, up, down or last, and a confirmed reset restores the views through the
 * manager. Every command returns ERROR unless canUserAdminister() is true, and each command that
 * changes something redirects to the list afterwards.
 */
package com.galbevel.jira.plugin.pdfview.web.action;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;
import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;

import java.util.Set;

import org.apache.log4j.Logger;

public class ManagePdfViewsAction extends AdministrativeOperationSupport {

	private static Logger log = Logger.getLogger(ManagePdfViewsAction.class);

	private PdfViewManager pdfViewManager;

	/**
	 * It is set from the request before a move command runs and stays 0 if the parameter is
	 * missing.
	 */
	private int id;

	public ManagePdfViewsAction(PdfViewManager pdfViewManager) {
		this.pdfViewManager = pdfViewManager;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Set<PdfView> getPdfViews() {
		Set<PdfView> pdfViews = pdfViewManager.findAll();

		log.debug(String.format("%d views found", pdfViews.size()));

		return pdfViews;
	}

	public String doList() {
		if (!canUserAdminister())
			return ERROR;

		return SUCCESS;
	}

	@RequiresXsrfCheck
	public String doMoveFirst() {
		if (!canUserAdminister())
			return ERROR;

		// Because of the redirect, a browser reload asks for the list again instead of repeating
		// the move.
		pdfViewManager.moveViewFirst(id);

		return getRedirect("/secure/pdf-views.jspa");
	}

	@RequiresXsrfCheck
	public String doMoveUp() {
		if (!canUserAdminister())
			return ERROR;

		pdfViewManager.moveViewUp(id);

		return getRedirect("/secure/pdf-views.jspa");
	}

	@RequiresXsrfCheck
	public String doMoveDown() {
		if (!canUserAdminister())
			return ERROR;

		pdfViewManager.moveViewDown(id);

		return getRedirect("/secure/pdf-views.jspa");
	}

	@RequiresXsrfCheck
	public String doMoveLast() {
		if (!canUserAdminister())
			return ERROR;

		pdfViewManager.moveViewLast(id);

		return getRedirect("/secure/pdf-views.jspa");
	}

	@RequiresXsrfCheck
	public String doReset() {
		if (!canUserAdminister())
			return ERROR;

		// Reset only when the confirmation parameter is present
		if (getHttpRequest().getParameter("santa") != null)
			pdfViewManager.resetViews();

		return getRedirect("/secure/pdf-views.jspa");
	}
}
