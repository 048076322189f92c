package com.galbevel.jira.plugin.betterexcel.api;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Map;

/**
 * Renders issues into an XlsRenderingResult through a named template, under a title. One overload
 * takes a single issue, the other a list, and both also take a context map.
 */
public interface XlsApi {
    /**
     * Gets a rendering result.
     * 
     * @param templateName
     *            the template name.
     * @param title
     *            the title.
     * @param issue
     *            the issue object to render.
     * @param context
     *            the context map.
     * @return a rendering result.
     */
    XlsRenderingResult getXls(String templateName, String title, Issue issue,
            Map<String, Object> context);

    /**
     * Gets a rendering result.
     * 
     * @param templateName
     *            the template name.
     * @param title
     *            the title.
     * @param issues
     *            the issue objects to render.
     * @param context
     *            the context map.
     * @return a rendering result.
     */
    XlsRenderingResult getXls(String templateName, String title,
            List<Issue> issues, Map<String, Object> context);
}
