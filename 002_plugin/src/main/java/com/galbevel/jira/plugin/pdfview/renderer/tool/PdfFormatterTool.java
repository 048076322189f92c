package com.galbevel.jira.plugin.pdfview.renderer.tool;

import com.atlassian.core.util.FileSize;
import com.atlassian.jira.util.JiraDurationUtils;

/** Value formatting methods. */
public class PdfFormatterTool {

	/** Duration formatter. */
	private JiraDurationUtils jiraDurationUtils;

	/** Constructor. */
	public PdfFormatterTool(JiraDurationUtils jiraDurationUtils) {
		this.jiraDurationUtils = jiraDurationUtils;
	}

	/** Formats specified duration value into JIRA-specific human readable duration. */
	public String formatDuration(long time) {
		// getFormattedDuration takes a Long, so the primitive is boxed.
		return (jiraDurationUtils.getFormattedDuration(new Long(time)));
	}

	/** Formats file size to readable form. */
	public String formatFileSize(long fileSize) {
		// Turns a byte count into a string with a size unit.
		return (FileSize.format(fileSize));
	}

}
