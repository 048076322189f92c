/*
 * Handles the create, edit, save and delete commands for one PDF view definition. The framework
 * fills the fields through the setters from request parameters and then calls a do* command, and
 * each command returns ERROR unless canUserAdminister() is true. doSave checks the name, then
 * creates a view when id is 0 or updates the view with that id. On any rejection it rebuilds a
 * transient PdfView from the submitted values, so the INPUT form shows them again. The getters
 * give the form the view being edited, the template resources and every context to choose from.
 */
package com.galbevel.jira.plugin.pdfview.web.action;

import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;
import com.galbevel.jira.plugin.commons.util.ModelUtils;
import com.galbevel.jira.plugin.pdfview.model.PdfResource;
import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CrudPdfViewAction extends AdministrativeOperationSupport {

	/**
	 * Accepts one or more word characters, whitespace, '.', '(', ')', '+' or '-'. With
	 * UNICODE_CHARACTER_CLASS, \w and \s also match non-ASCII letters, digits and spaces, so
	 * "Rapport (v2)" passes while "a/b" or an empty name fails.
	 */
	static final Pattern NAME_PATTERN = Pattern.compile("^[\\w\\s\\.\\(\\)+-]+$", Pattern.UNICODE_CHARACTER_CLASS);

	private static Logger log = Logger.getLogger(CrudPdfViewAction.class);

	private PdfResourceManager pdfResourceManager;

	private PdfViewManager pdfViewManager;

	private PdfView pdfView;
	private int id;
	private String name;
	private int index;
	/**
	 * These start empty rather than null, so a request that leaves out a multi-value field still
	 * saves with no contexts, groups or users.
	 */
	private Set<PdfViewContext> contexts = Collections.<PdfViewContext>emptySet();
	private String description;
	private String templateName;
	private Set<String> visibleForGroups = Collections.<String>emptySet();
	private Set<String> visibleForUsers = Collections.<String>emptySet();
	private String visibleForJql;

	public CrudPdfViewAction(PdfResourceManager pdfResourceManager,
								PdfViewManager pdfViewManager) {
		this.pdfResourceManager = pdfResourceManager;
		this.pdfViewManager = pdfViewManager;
	}

	public PdfView getPdfView() {
		return pdfView;
	}

	public SortedSet<PdfResource> getPdfResources() {
		return pdfResourceManager.findAllMatching(".vm");
	}

	/**
	 * A TreeSet of enum values yields them in declaration order, which is an enum's natural
	 * ordering.
	 */
	public SortedSet<PdfViewContext> getPdfViewContexts() {
		TreeSet<PdfViewContext> pdfViewContexts = new TreeSet<PdfViewContext>();
		pdfViewContexts.addAll(Arrays.asList(PdfViewContext.values()));
		return pdfViewContexts;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setContexts(String[] contexts) {
		this.contexts = PdfViewContext.valueOf(Arrays.asList(contexts));
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public void setVisibleForGroups(String[] visibleForGroups) {
		// The TreeSet drops duplicate names and keeps them sorted.
		this.visibleForGroups = new TreeSet<String>(Arrays.asList(visibleForGroups));
	}

	public void setVisibleForUsers(String[] visibleForUsers) {
		this.visibleForUsers = new TreeSet<String>(Arrays.asList(visibleForUsers));
	}

	public void setVisibleForJql(String visibleForJql) {
		this.visibleForJql = visibleForJql;
	}

	/**
	 * Returns the view's groups as a sorted list; after a failed save pdfView is the transient
	 * copy, so the groups just submitted are shown.
	 */
	public List<String> getVisibleForGroupsAsList() {
		if (pdfView == null) {
			// New view, no visibility settings yet
			return Collections.emptyList();
		}

		return ModelUtils.asSortedList(pdfView.getVisibleForGroups());
	}

	public List<String> getVisibleForUsersAsList() {
		if (pdfView == null) {

			// New view, no visibility settings yet
			return Collections.emptyList();
		}

		return ModelUtils.asSortedList(pdfView.getVisibleForUsers());
	}

	public String doCreate() {
		if (!canUserAdminister())
			return ERROR;

		log.debug("Adding view");
		pdfView = null;

		return SUCCESS;
	}

	public String doUpdate() {
		if (!canUserAdminister())
			return ERROR;

		log.debug(String.format("Editing view #%d", id));
		pdfView = pdfViewManager.findById(id);

		return SUCCESS;
	}

	@RequiresXsrfCheck
	public String doSave() {
		if (!canUserAdminister())
			return ERROR;

		// Create a transient PDF view to refill the form
		boolean matches = NAME_PATTERN.matcher(name).matches();
		// This check runs before any manager call, so nothing is stored for an invalid name.
		if (!matches) {
			pdfView = PdfView.createTransient(id, name, index, contexts, description, templateName,
							visibleForGroups, visibleForUsers, visibleForJql);
			addError("name", "Name cannot be empty and may contain letters, numbers, spaces, brackets, '.', '+' and '-' only.");

			return INPUT;
		}

		log.debug(String.format("Saving view #%d", id));
		try {
			// Zero means the form came from doCreate, and the id returned by createView replaces
			// it.
			if (id == 0) {
				id = pdfViewManager.createView(name, index, contexts, description, templateName,
								visibleForGroups, visibleForUsers, visibleForJql);
			} else {
				pdfViewManager.updateView(id, name, index, contexts, description, templateName,
								visibleForGroups, visibleForUsers, visibleForJql);
			}
		} catch (IllegalArgumentException ex) {
			// Log the failure and refill the form with the entered values and the reason
			log.error(String.format("Failed to save view #%d", id), ex);
			// The current id is reused here, and it is still 0 if a creation failed.
			pdfView = PdfView.createTransient(id, name, index, contexts, description, templateName,
							visibleForGroups, visibleForUsers, visibleForJql);
			addErrorMessage(ex.getMessage());
			return INPUT;
		}

		// This is reached only after a successful create or update.
		return getRedirect("/secure/pdf-views.jspa");
	}

	@RequiresXsrfCheck
	public String doDelete() {
		if (!canUserAdminister())
			return ERROR;

		log.debug(String.format("Deleting view #%d", id));
		pdfViewManager.deleteView(id);

		return getRedirect("/secure/pdf-views.jspa");
	}
}
