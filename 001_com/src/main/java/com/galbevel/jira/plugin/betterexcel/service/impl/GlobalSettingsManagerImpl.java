/*
 * Reads the thread cap once, at class load, from the JVM system property
 * jxls.threads.maxConcurrent, and returns that same value on every call.
 */
package com.galbevel.jira.plugin.betterexcel.service.impl;

import com.galbevel.jira.plugin.betterexcel.service.GlobalSettingsManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class GlobalSettingsManagerImpl implements GlobalSettingsManager {
	
	private static Logger log = Logger.getLogger(GlobalSettingsManagerImpl.class);
	
	private static final String MAX_CONCURRENT_RENDERING_THREADS_SYSTEM_PROPERTY_NAME = "jxls.threads.maxConcurrent";
	private static int maxConcurrentRenderingThreads;
	
	static {
		String maxConcurrentRenderingThreadsPropertyValue = System.getProperty(MAX_CONCURRENT_RENDERING_THREADS_SYSTEM_PROPERTY_NAME);
		// Only an all-digit value is used: "4" gives 4, while an unset, empty, negative or
		// space-padded value falls back to Integer.MAX_VALUE.
		maxConcurrentRenderingThreads = 
				(StringUtils.isNumeric(maxConcurrentRenderingThreadsPropertyValue)) ? Integer.parseInt(maxConcurrentRenderingThreadsPropertyValue) : Integer.MAX_VALUE;
		
		// The raw property text is logged next to the result, so a fallback to the maximum is
		// visible in the log.
		log.info(String.format("Max concurrent rendering threads set to %d (from system property \"%s\" set to \"%s\")", 
				maxConcurrentRenderingThreads, MAX_CONCURRENT_RENDERING_THREADS_SYSTEM_PROPERTY_NAME, maxConcurrentRenderingThreadsPropertyValue));
	}
	
	@Override
	public int getMaxConcurrentRenderingThreads() {
		return maxConcurrentRenderingThreads;
	}
}
