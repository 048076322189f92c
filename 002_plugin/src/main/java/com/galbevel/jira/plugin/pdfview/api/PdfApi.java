package com.galbevel.jira.plugin.pdfview.api;

import com.atlassian.jira.issue.Issue;
import com.galbevel.jira.plugin.commons.util.RenderingResult;

import java.util.List;
import java.util.Map;

/**
 * Renders Jira issues to PDF through a named Velocity template. The single-issue overload renders
 * the same as the list form given a one-element list.
 */
public interface PdfApi {

	/**
	 * Render an {@link Issue} with a PDF-capable Velocity template.
	 * 
	 * @param templateName
	 *   Template to base the rendered file on.
	 * @param title
	 *   Title used to represent the document in file system, meta data and example in google docs viewer.
	 * @param issue
	 *   Issue to render.
	 * @param additionalModel
	 *   Optional. Additional model parameters as a map.
	 * @return Generated data in a RenderingResult object.
	 */
	public RenderingResult getPdf(String templateName, String title, Issue issue,
			Map<String, Object> additionalModel);

	/**
	 * Render a list of {@link Issue}s merged with a PDF-capable Velocity
	 * template.
	 * 
	 * @param templateName
	 *            Template to base the rendered file on.
	 * @param title
	 *            Title used to represent the document in file system, meta data
	 *            and example in google docs viewer.
	 * @param issues
	 *            Issues to render.
	 * @param additionalModel
	 *            Optional. Additional model parameters as a map.
	 * @return Generated data in a RenderingResult object.
	 */
	public RenderingResult getPdf(String templateName, String title, List<Issue> issues,
			Map<String, Object> additionalModel);

}
