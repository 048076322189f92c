/*
 * Contract for rendering Jira issues into an XlsRenderingResult. It takes a named template, a
 * title and extra model values, and uses the caller's authentication context and HTTP request.
 */
package com.galbevel.jira.plugin.betterexcel.renderer;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.galbevel.jira.plugin.betterexcel.api.XlsRenderingResult;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IssueXlsRenderer {

    /**
     * Issues are rendered in the order of the given list.
     */
    XlsRenderingResult render(JiraAuthenticationContext authenticationContext,
            HttpServletRequest request, String xlsTemplateName,
            String title, List<Issue> issues, Map<String, Object> additionalModel);
}
