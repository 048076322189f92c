package com.galbevel.jira.plugin.betterexcel.renderer.taglib;

import com.google.common.collect.Lists;
import com.galbevel.jira.plugin.betterexcel.renderer.taglib.base.SelfRemovingTag;

import java.util.List;
import java.util.Map;

import net.sf.jett.exception.TagParseException;
import net.sf.jett.parser.StyleParser;
import net.sf.jett.util.AttributeUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.RichTextString;

/**
 * <p>
 * <b>Note:</b> This tag does not output anything - it's only used to declare
 * a style class that can be then used across tags (namely: <tt>style</tt> attribute 
 * of standard Jett <tt>format</tt>).
 * </p>
 * 
 * <b>Body parsing:</b> Do not parse body<br/>
 * <b>Other tags used in body:</b> none 
 * <br/>
 * 
 * <p>Attributes:</p>
 * 
 * <p><tt>Name: name <br/>
 * Type: String 
 * <br/>
 * Required: yes</tt></p>
 * Specifies the name of the class
 * <br/><br/>
 *<p><tt>Name: style <br/>
 * Type: String 
 * <br/>
 * Required: yes</tt></p>
 * Specifies the style declarations of the class. 
 * <br/><br/>
 * 
 * Example:<table border="1">
 * <tr><td>Given the template cell value:</td><td><tt>&lt;mt:class name="success" style="fill: green;"&gt;</tt></td></tr>
 * </table>
 * <br/>
 */

public class ClassTag extends SelfRemovingTag {
	/**
	 * Declares a named style class; nothing is written to the sheet and the tag cell is removed.
	 */
	private static Logger log = Logger.getLogger(ClassTag.class);
	
	private static final String NAME_ATTRIBUTE_NAME = "name";
	private static final String STYLE_ATTRIBUTE_NAME = "style";
	
	private static final List<String> REQUIRED_ATTRIBUTE_NAMES = Lists.newArrayList(
			NAME_ATTRIBUTE_NAME, STYLE_ATTRIBUTE_NAME);	
	
	private String name;
	private String style;

	@Override
	public String getName() {
		return "class";
	}
	
	@Override
	protected List<String> getRequiredAttributes() {
		// Extends the parent's list, so the parent's required attributes still apply.
		List<String> requiredAttributes = super.getRequiredAttributes();
		requiredAttributes.addAll(REQUIRED_ATTRIBUTE_NAMES);
		return requiredAttributes;
	}

	@Override
	public void validateAttributes() {
		super.validateAttributes();
		
		Map<String, RichTextString> attributes = getAttributes();
		
		if (!isBodiless()) {
			throw new TagParseException("<mt:class> tag must not have a body.");
		}	
		// Both attributes are evaluated against the beans, so expressions are allowed; a null
		// result is rejected.
		this.name = AttributeUtil.evaluateString(this, attributes.get(NAME_ATTRIBUTE_NAME), getContext().getBeans(), null);
		if (this.name == null) {
			throw new TagParseException("<mt:class name=\"...\"/> requires a valid string passed.");
		}
		
		this.style = AttributeUtil.evaluateString(this, attributes.get(STYLE_ATTRIBUTE_NAME), getContext().getBeans(), null);
		if (this.style == null) {
			throw new TagParseException("<mt:class style=\"...\"/> requires a valid string passed.");
		}
	}

	@Override
	public boolean process() {
		log.debug(String.format("Processing class definition named \"%s\" with style \"%s\"", name, style));		
		
		StringBuilder cssTextBuilder = new StringBuilder();
		// Wraps the declarations as CSS-like text so the standard StyleParser can read them, e.g.
		// ".success { fill: green; }".
		cssTextBuilder.append(".").append(name).append(" { ").append(style).append(" }");
		StyleParser parser = new StyleParser(cssTextBuilder.toString());
		parser.parse();
		log.debug(String.format("%d styles found", parser.getStyleMap().size()));				
		
		// Entries whose key already exists in the workbook style map are replaced, so a later
		// declaration of the same class wins.
		getWorkbookContext().getStyleMap().putAll(parser.getStyleMap());
		
		removeSelfInvocation();
		return false;
	}
	
}
