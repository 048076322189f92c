package com.galbevel.jira.plugin.betterexcel.api;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Map;

/**
 * Renders issues into an XlsRenderingResult through a named preset and renderer. One overload
 * takes a single issue, the other a list, and both also take a context map.
 */
public interface XlsApi {
    /**
     * Gets a rendering result.
     * 
     * @param preset
     *            the preset name.
     * @param renderer
     *            the renderer name.
     * @param issue
     *            the issue object to render.
     * @param context
     *            the context map.
     * @return a rendering result.
     */
    XlsRenderingResult getXls(String preset, String renderer, Issue issue,
            Map<String, Object> context);

    /**
     * Gets a rendering result.
     * 
     * @param preset
     *            the preset name.
     * @param renderer
     *            the renderer name.
     * @param issues
     *            the issue objects to render.
     * @param context
     *            the context map.
     * @return a rendering result.
     */
    XlsRenderingResult getXls(String preset, String renderer,
            List<Issue> issues, Map<String, Object> context);
}
