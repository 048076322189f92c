/*
 * Exposes the configured cap on rendering threads that may run at once.
 */
package com.galbevel.jira.plugin.betterexcel.service;

public interface GlobalSettingsManager {

	int getMaxConcurrentRenderingThreads();
}
