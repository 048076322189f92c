/*
 * Contract for turning a list of issues into a RenderingResult from the authentication context,
 * servlet request, FO template name, title and extra model entries.
 */
package com.galbevel.jira.plugin.pdfview.renderer;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.galbevel.jira.plugin.commons.util.RenderingResult;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IssuePdfRenderer {

    RenderingResult render(JiraAuthenticationContext authenticationContext, HttpServletRequest request, String foTemplateName, String title, List<Issue> issues, Map<String, Object> additionalModel);
}
