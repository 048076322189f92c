/*
 * Checks the arguments of a PDF request, then passes one or more issues to the injected
 * IssuePdfRenderer. The renderer also receives the current authentication context and the web
 * request taken from ActionContext. When the renderer returns a blank file name, a default name is
 * filled in. The single-issue overload wraps its issue in a one-element list, so both overloads
 * share the same checks and rendering path.
 */
package com.galbevel.jira.plugin.pdfview.api.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.galbevel.jira.plugin.commons.util.RenderingResult;
import com.galbevel.jira.plugin.pdfview.api.PdfApi;
import com.galbevel.jira.plugin.pdfview.renderer.IssuePdfRenderer;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;

public class PdfApiImpl implements PdfApi {

    private static Logger log = Logger.getLogger(PdfApiImpl.class);

    private JiraAuthenticationContext authenticationContext;
    private IssuePdfRenderer issuePdfRenderer;

    public PdfApiImpl(JiraAuthenticationContext authenticationContext, IssuePdfRenderer issuePdfRenderer) {
        this.authenticationContext = authenticationContext;
        this.issuePdfRenderer = issuePdfRenderer;
    }

    @Override
    public RenderingResult getPdf(String templateName, String title, Issue issue, Map<String, Object> additionalModel) {
        // A null issue becomes a list that holds null, so the null check in the list overload
        // still rejects it.
        return getPdf(templateName, title, Lists.newArrayList(issue), additionalModel);
    }

    @Override
    public RenderingResult getPdf(String templateName, String title, List<Issue> issues, Map<String, Object> additionalModel) {

        if (StringUtils.isBlank(templateName)) {
            throw new IllegalArgumentException("Parameter 'templateName' cannot be blank, specify an existing template name (example: \"issue-fo.vm\")");
        }

        if (StringUtils.isBlank(title)) {
            throw new IllegalArgumentException("Parameter 'title' cannot be blank (note: you can pass anything here and override that in the template if you like, see: http://www.vendor.example/products/jira-pdf-view-plugin/documentation)");
        }

        // Null elements must be rejected before the debug line, because Guava's Joiner throws on
        // null parts when it has no null handling configured.
        if (CollectionUtils.isEmpty(issues) || issues.contains(null)) {
            throw new IllegalArgumentException("Issues may not be empty and may not contain null values");
        }

        log.debug(String.format("PDF requested from template <%s> merged with <%s>", templateName, Joiner.on(',').join(issues)));

        RenderingResult result = issuePdfRenderer.render(authenticationContext, ActionContext.getRequest(),
                templateName, title, issues, additionalModel);

        // A blank name from the renderer is replaced and the rendered stream is kept. One issue
        // with key ABC-1 gives "ABC-1.pdf", and three issues titled "Report" give "Report.pdf".
        if (StringUtils.isBlank(result.getFileName())) {
            String defaultFileName = String.format("%s.%s",
                    issues.size() == 1 ? issues.get(0).getKey() : title,
                    getDefaultFileExtension(templateName));
            result = new RenderingResult(defaultFileName, result.getInputStream());
        }

        return result;
    }

    /**
     * Returns "pdf" for every template name, because the argument is not read.
     */
    private static String getDefaultFileExtension(String templateName) {
        return "pdf";
    }

}
