/*
 * Backs the administration pages that add, edit and delete a single PDF resource, and each command
 * first returns ERROR unless canUserAdminister() is true. Create clears pdfResource so the form
 * opens empty, update loads the resource by the id request parameter, and delete removes it and
 * then redirects to the resource list.
 */
package com.galbevel.jira.plugin.pdfview.web.action;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;
import com.galbevel.jira.plugin.pdfview.model.PdfResource;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import org.apache.log4j.Logger;

public class CrudPdfResourceAction extends AdministrativeOperationSupport {

	private static Logger log = Logger.getLogger(CrudPdfResourceAction.class);

	private PdfResourceManager pdfResourceManager;

	private PdfResource pdfResource;
	private int id;

	public CrudPdfResourceAction(PdfResourceManager pdfResourceManager) {
		this.pdfResourceManager = pdfResourceManager;
	}

	public PdfResource getPdfResource() {
		return pdfResource;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String doCreate() {
		if (!canUserAdminister())
			return ERROR;

		log.debug("Adding resource");
		// Null tells the form there is nothing to prefill.
		pdfResource = null;

		return SUCCESS;
	}

	public String doUpdate() {
		if (!canUserAdminister())
			return ERROR;

		log.debug(String.format("Editing resource #%d", id));
		pdfResource = pdfResourceManager.findById(id);

		return SUCCESS;
	}

	@RequiresXsrfCheck
	public String doDelete() {
		if (!canUserAdminister())
			return ERROR;

		log.debug(String.format("Deleting resource #%d", id));
		// The redirect sends the browser back to the list rather than leaving it on the delete
		// request.
		pdfResourceManager.deleteResource(id);

		return getRedirect("/secure/pdf-resources.jspa");
	}
}
