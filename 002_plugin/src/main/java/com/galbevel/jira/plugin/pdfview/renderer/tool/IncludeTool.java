/*
 * Velocity tool that loads a template's text through the PDF resource manager and evaluates it
 * against the caller's context, returning the rendered string. The engine given to the constructor
 * is the one that evaluation uses. A missing resource and any error during evaluation are raised
 * to the calling template rather than rendered as empty output.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool;

import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.tools.generic.RenderTool;

/**
 * $include Velocity context object. Includes and evaluates specified template into current
 * context.
 */
public class IncludeTool extends RenderTool {

	/** Logger. */
	private static Logger log = Logger.getLogger(IncludeTool.class);

	/** PDF resource manager service. */
	private PdfResourceManager pdfResourceManager;

	/** Constructor. */
	public IncludeTool(PdfResourceManager pdfResourceManager, VelocityEngine velocityEngine) {
		// Check parameters
		this.pdfResourceManager = pdfResourceManager;
		if (velocityEngine == null) { throw new IllegalArgumentException("'velocityEngine' must not be null"); }
		setVelocityEngine(velocityEngine);
		// With catching turned off, RenderTool lets exceptions from eval reach the caller instead
		// of returning null.
		setCatchExceptions(false);
	}

	/** Includes and evaluates specified template into current context. */
	public String parse(Context context, String resourceName) throws Exception {
		log.debug(String.format("Including <%s>", resourceName));

		if (context == null) { throw new IllegalArgumentException("Invalid context passed to $include.parse()"); }

		String content = pdfResourceManager.getResourceContent(resourceName);
		// A null result means the resource manager had nothing under that name, so an include of a
		// missing file fails loudly instead of producing nothing.
		if (content == null) { throw new ResourceNotFoundException(String.format("Resource <%s> not found", resourceName)); }

		return eval(context, content);
	}

}
