/*
 * Runs Groovy scripts that the PDF resource manager loads by path. All calls on an instance go
 * through one shell, and so one binding, which starts from the context parameter map given at
 * construction. Variables a script assigns without declaring land in that binding and are visible
 * to later scripts run through the same instance. The shell resolves classes through a loader
 * joining the plugin's loader with the logging library's loader.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool;

import com.galbevel.jira.plugin.commons.util.DelegatingClassLoader;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovyShell;

import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/** Allows to execute Groovy scripts from Velocity context. */
public class ScriptingTool {

	/** Logger. */
	private static Logger log = Logger.getLogger(PdfRendererTool.class);

	/** PDF resource manager service. */
	private PdfResourceManager pdfResourceManager;

	/** Groovy shell. */
	private GroovyShell groovyShell;

	/** Constructor. */
	public ScriptingTool(PdfResourceManager pdfResourceManager, Map<String, Object> contextParameters) {
		this.pdfResourceManager = pdfResourceManager;
		// Logger's class loader is taken as a second source of classes alongside the loader of
		// this plugin class.
		ClassLoader webAppClassLoader = log.getClass().getClassLoader();
		ClassLoader osgiClassLoader = getClass().getClassLoader();
		ClassLoader joinClassLoader = new DelegatingClassLoader(osgiClassLoader, webAppClassLoader);
		Binding binding = new Binding(contextParameters);
		this.groovyShell = new GroovyShell(joinClassLoader, binding);
	}

	/** Executes specified Groovy script. */
	public void execute(String scriptPath) {
		log.debug(String.format("Executing <%s>", scriptPath));

		// Read script content
		String script = pdfResourceManager.getResourceContent(scriptPath);
		// A null result means no resource exists at that path, so the call fails before anything
		// is evaluated.
		if (script == null) { throw new IllegalArgumentException(String.format("Script <%s> not found", scriptPath)); }

		// Execute script
		Reader reader = new StringReader(script);
		try {
			// scriptPath is passed as the script's file name, so it appears in Groovy error
			// messages and stack traces.
			groovyShell.evaluate(reader, scriptPath);
		} catch (GroovyRuntimeException ex) {
			log.error(String.format("Failed to execute <%s>", scriptPath), ex);
			// Only GroovyRuntimeException is logged here before being rethrown; other exception
			// types pass through without this log entry.
			throw ex;
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

}
