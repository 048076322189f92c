package com.galbevel.jira.plugin.betterexcel.renderer.taglib.base;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import net.sf.jett.tag.BaseTag;

import org.apache.log4j.Logger;

/**
 * Base for tags whose processing time is logged at debug level.
 */
public abstract class ProfilingTag extends BaseTag {

	private static Logger log = Logger.getLogger(ProfilingTag.class);

    /**
     * Process the JETT tag
     *
     * @return Whether to continue processing any other tags at that same level
     */    
	public boolean processTag() {
		// Only super.processTag() is timed, and its return value is passed back unchanged.
		Stopwatch watch = Stopwatch.createStarted();
		final boolean retVal = super.processTag();
		log.debug(String.format("Tag <%s> processed in %d ms", getName(), watch.stop().elapsed(TimeUnit.MILLISECONDS)));
		return retVal;
	}
}
