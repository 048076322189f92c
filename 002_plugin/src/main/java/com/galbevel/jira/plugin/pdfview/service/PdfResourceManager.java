/*
 * Declares storage for named PDF resources: sorted listing and search, lookup by id or name,
 * create returning the new id, update, delete, content fetch by name, and reset.
 */
package com.galbevel.jira.plugin.pdfview.service;

import com.galbevel.jira.plugin.pdfview.model.PdfResource;

import java.util.SortedSet;

public interface PdfResourceManager {
	SortedSet<PdfResource> findAll();

	SortedSet<PdfResource> findAllMatching(String searchText);

	PdfResource findById(int id);

	PdfResource findByName(String resourceName);

	int createResource(String name, String description, String content);

	void updateResouce(int id, String name, String description, String content);

	void deleteResource(int id);

	public String getResourceContent(String resourceName);

	void resetResources();

}
