/*
 * Runs a named Groovy script while a template is processed, exposing the template beans as script
 * variables, and then removes its own tag so nothing is written to the sheet. validateAttributes
 * runs before process and checks the attributes: the script name is taken as literal text, while
 * test is evaluated against the beans. process loads the script source either from the
 * xlsResourceManager bean or, in dev mode, through DevModeHelper, and evaluates it in a
 * GroovyShell whose class loader combines this class's loader with the plugin accessor's loader.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.taglib;

import com.atlassian.jira.component.ComponentAccessor;
import com.google.common.collect.Lists;
import com.galbevel.jira.plugin.betterexcel.renderer.taglib.base.SelfRemovingTag;
import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;
import com.galbevel.jira.plugin.betterexcel.service.support.DevModeHelper;
import com.galbevel.jira.plugin.commons.util.DelegatingClassLoader;

import groovy.lang.Binding;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovyShell;

import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import net.sf.jett.exception.TagParseException;
import net.sf.jett.tag.TagContext;
import net.sf.jett.util.AttributeUtil;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.RichTextString;

/**
 * <p>
 * <b>Note:</b> This tag does not output anything - it's only used to execute a Groovy script.
 * </p>
 * 
 * <b>Body parsing:</b> Do not parse body<br/>
 * <b>Other tags used in body:</b> none 
 * <br/>
 * 
 * <p>Attributes:</p>
 * 
 * <p><tt>Name: script <br/>
 * Type: String 
 * <br/>
 * Required: yes</tt></p>
 * Specifies the name of the Groovy script
 * <br/><br/>
 * <p><tt>Name: test <br/>
 * Type: Boolean
 * <br/>
 * Required: no (default: true)</tt></p>
 * Specifies the condition which must be met for script to be executed.
 * <br/><br/>
 */

public class ExecuteTag extends SelfRemovingTag {
	private static Logger log = Logger.getLogger(ExecuteTag.class);
	
	private static final String SCRIPT_PATH_ATTRIBUTE_NAME = "script";
	private static final String SHOULD_EXECUTE_ATTRIBUTE_NAME = "test";
	
	private static final List<String> REQUIRED_ATTRIBUTE_NAMES = Lists.newArrayList(
			SCRIPT_PATH_ATTRIBUTE_NAME);
	private static final List<String> OPTIONAL_ATTRIBUTE_NAMES = Lists.newArrayList(
			SHOULD_EXECUTE_ATTRIBUTE_NAME);
	
	private String scriptPath;
	/**
	 * Result of the test attribute; true when the attribute is absent.
	 */
	private boolean shouldExecute;
	/**
	 * A new shell is built on each execution, so no binding or loader is shared between runs.
	 */
	private GroovyShell groovyShell;

	@Override
	public String getName() {
		return "execute";
	}
	
	@Override
	protected List<String> getRequiredAttributes() {
		// Adds the script name to the attributes the base tag already requires.
		List<String> requiredAttributes = super.getRequiredAttributes();
		requiredAttributes.addAll(REQUIRED_ATTRIBUTE_NAMES);
		return requiredAttributes;
	}
	
	@Override
	protected List<String> getOptionalAttributes() {
		List<String> optionalAttributes = super.getOptionalAttributes();
		optionalAttributes.addAll(OPTIONAL_ATTRIBUTE_NAMES);
		return optionalAttributes;
	}

	@Override
	public void validateAttributes() {
		super.validateAttributes();
		
		Map<String, RichTextString> attributes = getAttributes();
		
		if (!isBodiless()) {
			throw new TagParseException("<mt:execute> tags must not have a body.");
		}	
		// The name is trimmed but not evaluated, so expressions in it are not resolved; blank text
		// counts as missing.
		this.scriptPath = StringUtils.trimToNull(attributes.get(SCRIPT_PATH_ATTRIBUTE_NAME).getString());
		if (scriptPath == null) {
			throw new TagParseException("<mt:execute script=\"...\"> requires a valid Groovy script name passed.");
		}		
		
		this.shouldExecute = AttributeUtil.evaluateBoolean(this, attributes.get(SHOULD_EXECUTE_ATTRIBUTE_NAME), getContext().getBeans(), true);
	}

	@Override
	public boolean process() {
		if (shouldExecute) {
			log.debug(String.format("Executing <%s>", scriptPath));
			
			TagContext context = getContext();		
			
			ClassLoader osgiClassLoader = this.getClass().getClassLoader();		 	
		 	ClassLoader pluginsClassLoader = ComponentAccessor.getPluginAccessor().getClassLoader();		 	
		 	// Classes used by the script are resolved through a DelegatingClassLoader over both
		 	// this class's loader and the plugin accessor's loader.
		 	ClassLoader joinClassLoader = new DelegatingClassLoader(osgiClassLoader, pluginsClassLoader);	
					
			// Each template bean becomes a script variable under its bean name.
			Binding binding = new Binding(context.getBeans());				
			this.groovyShell = new GroovyShell(joinClassLoader, binding);				
		 
			String script = null;
			
			if (!DevModeHelper.isDevMode()) {
				// Outside dev mode the xlsResourceManager bean must be present, and a script it
				// cannot find stops processing with IllegalArgumentException.
				XlsResourceManager xlsResourceManager = (XlsResourceManager)context.getBeans().get("xlsResourceManager");
				script = xlsResourceManager.getResourceContent(scriptPath);			
				
				if (script == null) {
					throw new IllegalArgumentException(String.format("Script <%s> not found", scriptPath));
				}
			} else {
				script = DevModeHelper.getDevModeResourceContent(scriptPath);
			}
			
			Reader reader = new StringReader(script);
			
			try {
				// The script name is passed as the file name, so Groovy error messages refer to
				// it.
				groovyShell.evaluate(reader, scriptPath);
			} catch (GroovyRuntimeException ex) {
				log.error(String.format("Failed to execute <%s>", scriptPath), ex);
				// Groovy errors are logged with the script name and rethrown, which stops
				// processing; the reader is closed either way.
				throw ex;
			} finally {
				IOUtils.closeQuietly(reader);
			}
		} else {
			log.debug(String.format("Skipping <%s>", scriptPath));
		}
		
		// Runs whether or not the script executed, so the tag never remains in the output.
		removeSelfInvocation();
		return false;
	}
	
}
