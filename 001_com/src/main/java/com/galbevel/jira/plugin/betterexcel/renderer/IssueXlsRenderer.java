package com.galbevel.jira.plugin.betterexcel.renderer;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.galbevel.jira.plugin.betterexcel.api.XlsRenderingResult;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IssueXlsRenderer {

    /**
     * The view configuration arrives as raw JSON text, and issues are rendered in the order of the
     * given list.
     */
    XlsRenderingResult render(JiraAuthenticationContext authenticationContext,
            HttpServletRequest originRequest, String viewConfigAsJson,
            String rebuiltSearchUrl, List<Issue> issues, Map<String, Object> context);
}
