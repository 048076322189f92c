package com.galbevel.jira.plugin.pdfview.service;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;

import java.util.Set;
import java.util.SortedSet;

/**
 * The PdfView controller
 */
public interface PdfViewManager {

	/**
	 * Get all PdfViews
	 *
	 * @return the PdfViews
	 */
	public SortedSet<PdfView> findAll();

	/**
	 * Returns the {@link PdfView} with the specified id
	 *
	 * @param pdfViewId The id to search for
	 * @return The PdfView with the specified id
	 */
	public PdfView findById(int pdfViewId);

	/**
	 * Create a new PdfView
	 *
	 * @param name
	 * @param order
	 * @param contexts
	 * @return the ID of the PdfView created
	 */
	public int createView(String name, int order, Set<PdfViewContext> contexts, String description, String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql);

	/**
	 * Update an existing PdfView
	 *
	 * @param pdfViewId
	 * @param name
	 * @param order
	 * @param contexts
	 */
	public void updateView(int pdfViewId, String name, int order, Set<PdfViewContext> contexts, String description, String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql);

	/**
	 * Delete a PdfView
	 *
	 * @param pdfViewId
	 */
	public void deleteView(int pdfViewId);

	/**
	 * Move the view to the first place
	 *
	 * @param pdfViewId
	 */
	public void moveViewFirst(int pdfViewId);

	/**
	 * Move the view one place up
	 *
	 * @param pdfViewId
	 */
	public void moveViewUp(int pdfViewId);

	/**
	 * Move the view one place down
	 *
	 * @param pdfViewId
	 */
	public void moveViewDown(int pdfViewId);

	/**
	 * Move the view to the last place
	 *
	 * @param pdfViewId
	 */
	public void moveViewLast(int pdfViewId);

	/**
	 * Reset the views to their defaults
	 */
	public void resetViews();
}
