/*
 * Turns issue field values and HTML into XSL-FO fragments for PDF templates. Each public entry
 * point first gets HTML, from the field's configured renderer or a forced wiki or plain-text
 * renderer. JTidy then makes XHTML, the prolog and code-macro spans are patched, and a classpath
 * XSLT stylesheet produces FO whose body block content is cut out. The transformer is built on
 * first use and reused by later calls on the same instance. When a stage yields nothing, the
 * escaped source HTML is returned in its place.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.google.common.base.Stopwatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.tidy.Tidy;

/**
 * Renderer Velocity context object.
 */
public class PdfRendererTool {

	/** Logger. */
	private static Logger log = Logger.getLogger(PdfRendererTool.class);

	/** Issue view utils. */
	private IssueViewUtil issueViewUtil;

	/** JIRA Renderer manager. */
	private RendererManager rendererManager;

	/** Transformer factory (lazily created). */
	private TransformerFactory transformerFactory = null;

	/** XML transformer (lazily created). */
	private Transformer transformer = null;

	/** Constructor. */
	public PdfRendererTool(IssueViewUtil issueViewUtil, RendererManager rendererManager) {
		this.issueViewUtil = issueViewUtil;
		this.rendererManager = rendererManager;
	}

	/**
	 * Renders with whatever renderer the issue's configuration assigns to fieldName.
	 */
	public String asRendered(Issue issue, String fieldName, String value) throws IOException {
		return asRendered(issue, fieldName, value, false, false);
	}

	public String asPlainTextRendered(Issue issue, String fieldName, String value) throws IOException {
		return asRendered(issue, fieldName, value, false, true);
	}

	public String wikiToFo(Issue issue, String wiki) throws IOException {
		// fieldName is null on this path, so failure log messages show the source as <null>.
		return asRendered(issue, null, wiki, true, false);
	}

	public String htmlToFo(String html) throws IOException {
		// No issue renderer is involved; the literal htmlToFo serves only as the source label in
		// log messages.
		return transformHtmlToFo(html, "htmlToFo");
	}

	private String asRendered(Issue issue, String fieldName, String value, boolean enforceWikiRenderer,
			boolean enforcePlainTextRenderer) throws IOException {
		// Check parameters
		if (StringUtils.isBlank(value)) { return ""; }

		// Render
		String html;

		// Wiki wins if both flags are set, though the three public callers each set at most one.
		if (enforceWikiRenderer) {
			html = rendererManager.getRenderedContent("atlassian-wiki-renderer", value, issue.getIssueRenderContext());
		} else if (enforcePlainTextRenderer) {
			html = rendererManager.getRenderedContent("jira-text-renderer", value, issue.getIssueRenderContext());
		} else {
			html = issueViewUtil.getRenderedContent(fieldName, value, issue);
		}

		return transformHtmlToFo(html, fieldName);
	}

	/** Transforms specified HTML content to FO. */
	private String transformHtmlToFo(String html, String sourceLocation) throws IOException {

		// Check parameters
		if (StringUtils.isBlank(html)) { return ""; }

		// Normalize HTML content
		log.debug("Tidying HTML");
		// If tidying fails, the original HTML comes back and is fed to the XSLT step unchanged.
		String xhtml = transformHtmlToXhtml(html);

		// Transform XHTML to FO
		log.debug("Converting XHTML to FO");
		String fo = transformXhtmlToFo(xhtml, sourceLocation);

		// Trim HTML start/finish tags
		if (StringUtils.isNotBlank(fo)) {
			// Strips the FO wrapper the stylesheet emits around the body, leaving a fragment to
			// embed in the enclosing template.
			fo = trimFoBody(fo);
		}

		// Prevent missing content in final PDF document due to XML-related errors
		if (StringUtils.isBlank(fo)) {
			log.warn(String.format("Failed to render <%s>", sourceLocation));
			// Escaping keeps the text in the PDF as literal markup rather than losing it; for
			// example <b>x</b> becomes &lt;b&gt;x&lt;/b&gt;.
			fo = StringEscapeUtils.escapeXml(html);
		}

		return fo;
	}

	/** Transforms specified HTML content into valid XHTML document. */
	private static String transformHtmlToXhtml(String html) {

		StringWriter errorWriter = new StringWriter();
		String xhtml = null;

		try {
			// Init tidy parser
			Tidy tidy = new Tidy();
			tidy.setXHTML(true);
			tidy.setInputEncoding("UTF-8");
			tidy.setOutputEncoding("UTF-8");
			tidy.setRawOut(true);
			// A wrap length of 0 turns off Tidy's line wrapping.
			tidy.setWraplen(0);
			tidy.setTabsize(4);
			tidy.setTidyMark(false);
			tidy.setErrout(new PrintWriter(errorWriter));

			// Prevent elements like <del> from being dropped off
			Properties props = new Properties();
			props.put("new-blocklevel-tags", "del");
			tidy.getConfiguration().addProps(props);

			// Perform tidying
			InputStream in = new ByteArrayInputStream(html.getBytes("UTF-8"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			Stopwatch watch = Stopwatch.createStarted();
			tidy.parse(in, out);

			// Timing is logged only for runs taking more than 10 ms.
			if (watch.stop().elapsed(TimeUnit.MILLISECONDS) > 10) {
				log.debug(String.format("JTidy rendered in %d ms", watch.elapsed(TimeUnit.MILLISECONDS)));
			}

			xhtml = out.toString("UTF-8");
		} catch (Exception ex) {
			log.error("Failed to tidy HTML to XHTML", ex);
		}

		// Apply XHTML-specific transformations
		if (xhtml != null) {
			xhtml = fixDocTypeDeclaration(xhtml);
			xhtml = fixCodeMacroOutput(xhtml);
		}

		// Since fixDocTypeDeclaration never returns blank, the fallback to raw HTML in practice
		// happens only when an exception left xhtml null.
		return (StringUtils.isNotBlank(xhtml) ? xhtml : html);
	}

	/** Replaces the document prolog with one declaring the nbsp entity and the XHTML namespace. */
	private static String fixDocTypeDeclaration(String xhtml) {
		// Everything after the first <head> is kept, dropping Tidy's own doctype and html start
		// tag; with no <head>, substringAfter gives an empty string and a skeleton with an empty
		// body is used.
		String minimizedXhtml = StringUtils.substringAfter(xhtml, "<head>");
		minimizedXhtml = StringUtils.defaultIfBlank(minimizedXhtml, "\n</head>\n<body>\n</body>\n</html>");
		// The entity declaration lets the XML parser in the XSLT step resolve &nbsp;, which XML
		// does not predefine, and the root element places all elements in the XHTML namespace.
		minimizedXhtml = "<!DOCTYPE xsl:stylesheet [ <!ENTITY nbsp \"&#x00A0;\"> ]>\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>"
				+ minimizedXhtml;
		return minimizedXhtml;
	}

	/** Removes line breaks inserted after the opening span tags of code macro output. */
	private static String fixCodeMacroOutput(String xhtml) {
		// Each of the five replacements removes the newline right after one code span's opening
		// tag, so that span's text does not start with a line break.
		String fixedXhtml = StringUtils.replace(xhtml, "<span class=\"code-comment\">\n", "<span class=\"code-comment\">");
		fixedXhtml = StringUtils.replace(fixedXhtml, "<span class=\"code-keyword\">\n", "<span class=\"code-keyword\">");
		fixedXhtml = StringUtils.replace(fixedXhtml, "<span class=\"code-object\">\n", "<span class=\"code-object\">");
		fixedXhtml = StringUtils.replace(fixedXhtml, "<span class=\"code-quote\">\n", "<span class=\"code-quote\">");
		fixedXhtml = StringUtils.replace(fixedXhtml, "<span class=\"code-tag\">\n", "<span class=\"code-tag\">");
		return fixedXhtml;
	}

	/** Transforms specified XHTML content to FO. */
	private String transformXhtmlToFo(String xhtml, String sourceLocation) throws UnsupportedEncodingException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Create transformer
			Stopwatch watch = Stopwatch.createStarted();

			// Both objects are created on the first call and kept for every later call on this
			// instance.
			if (transformerFactory == null) {
				transformerFactory = TransformerFactory.newInstance();
			}
			if (transformer == null) {
				// The stylesheet is found relative to this class's package; if it is absent,
				// getResource returns null and the resulting NullPointerException is caught below,
				// leaving an empty result.
				transformer = transformerFactory.newTransformer(new StreamSource(PdfRendererTool.class
						.getResource("html-to-fo.xsl").toString()));
			}

			if (watch.stop().elapsed(TimeUnit.MILLISECONDS) > 10) {
				log.debug(String.format("XML transformer created in %d ms", watch.elapsed(TimeUnit.MILLISECONDS)));
			}

			// Transform XHTML to FO
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			Stopwatch watch2 = Stopwatch.createStarted();
			transformer.transform(new StreamSource(new StringReader(xhtml)), new StreamResult(out));

			if (watch2.stop().elapsed(TimeUnit.MILLISECONDS) > 10) {
				log.debug(String.format("XML transformed in %d ms", watch2.elapsed(TimeUnit.MILLISECONDS)));
			}
		} catch (Exception ex) {
			// The XHTML is logged with the error; out keeps whatever was written before the
			// failure, possibly nothing, and the caller falls back to escaped HTML when it is
			// blank.
			log.error(String.format("Failed to transform XHTML of <%s> to FO:\n%s", sourceLocation, xhtml), ex);
		}
		return out.toString("UTF-8");
	}

	/** Returns the content of the FO body block. */
	private static String trimFoBody(String fo) {
		// Keeps what lies between the body block's opening tag and the last closing block tag; for
		// example <fo:block role="html:body"><fo:block>a</fo:block></fo:block> yields
		// <fo:block>a</fo:block>. Without the marker the result is empty, triggering the caller's
		// fallback.
		String foTrimmed = StringUtils.substringAfter(fo, "<fo:block role=\"html:body\">");
		foTrimmed = StringUtils.substringBeforeLast(foTrimmed, "</fo:block>");
		return foTrimmed;
	}

}
