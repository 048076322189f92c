/*
 * Describes one gadget for rendering. The wrapped gadget state supplies the id, spec URI, colour
 * and user preferences, while the support flag, title and image and content flags are fixed at
 * creation by one of the two factory methods.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool.gadget;

import com.atlassian.gadgets.GadgetState;

import java.net.URI;
import java.util.Map;

public class GadgetInfo {
	private final GadgetState gadgetState;
	private final boolean supported;
	private final String title;
	private final boolean hasImage;
	private final boolean hasContent;

	public static GadgetInfo newSupported(GadgetState gadgetState, String title, boolean hasImage, boolean hasContent) {
		return new GadgetInfo(gadgetState, true, title, hasImage, hasContent);
	}

	/**
	 * An unsupported gadget gets an empty title and both image and content flags false, so callers
	 * check isSupported before relying on them.
	 */
	public static GadgetInfo newUnsupported(GadgetState gadgetState) {
		return new GadgetInfo(gadgetState, false, "", false, false);
	}

	private GadgetInfo(GadgetState gadgetState, boolean supported, String title, boolean hasImage, boolean hasContent) {
		this.gadgetState = gadgetState;
		this.supported = supported;
		this.title = title;
		this.hasImage = hasImage;
		this.hasContent = hasContent;
	}


	public GadgetState getGadgetState() {
		return gadgetState;
	}

	public String getId() {
		return gadgetState.getId().value();
	}

	public boolean isSupported() {
		return supported;
	}

	public URI getSpecUri() {
		return gadgetState.getGadgetSpecUri();
	}

	public String getTitle() {
		return title;
	}

	public String getColor() {
		// Returns the enum constant name of the colour, not a display value.
		return gadgetState.getColor().name();
	}

	public boolean hasImage() {
		return hasImage;
	}

	public boolean hasContent() {
		return hasContent;
	}

	public Map<String, String> getUserPrefs() {
		return gadgetState.getUserPrefs();
	}
}
