/*
 * Lists every PDF resource for administrators and, on a confirmed request, resets the resources
 * through the manager before redirecting back to the list. Both commands return ERROR unless
 * canUserAdminister() is true.
 */
package com.galbevel.jira.plugin.pdfview.web.action;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;
import com.galbevel.jira.plugin.pdfview.model.PdfResource;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import java.util.Set;

import org.apache.log4j.Logger;

public class ManagePdfResourcesAction extends AdministrativeOperationSupport {

	private static Logger log = Logger.getLogger(ManagePdfResourcesAction.class);

	private PdfResourceManager pdfResourceManager;

	public ManagePdfResourcesAction(PdfResourceManager pdfResourceManager) {
		this.pdfResourceManager = pdfResourceManager;
	}

	public Set<PdfResource> getPdfResources() {
		Set<PdfResource> pdfResources = pdfResourceManager.findAll();

		log.debug(String.format("%d resources found", pdfResources.size()));

		return pdfResources;
	}

	public String doList() {
		if (!canUserAdminister())
			return ERROR;

		return SUCCESS;
	}

	@RequiresXsrfCheck
	public String doReset() {
		if (!canUserAdminister())
			return ERROR;

		// Reset only when the confirmation parameter is present
		if (getHttpRequest().getParameter("santa") != null)
			pdfResourceManager.resetResources();

		return getRedirect("/secure/pdf-resources.jspa");
	}
}
