/*
 * Builds a spreadsheet result for one issue or a list of issues by handing them, with a template
 * name and title, to the injected renderer. The single-issue overload wraps its issue in a list
 * and calls the list overload. The list overload checks its arguments, swaps the thread's context
 * class loader while rendering, and supplies a file name when the renderer returns none. The
 * authentication context and renderer are set at construction and shared by every call.
 */
package com.galbevel.jira.plugin.betterexcel.api.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.util.ChainingClassLoader;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.galbevel.jira.plugin.betterexcel.api.XlsApi;
import com.galbevel.jira.plugin.betterexcel.api.XlsRenderingResult;
import com.galbevel.jira.plugin.betterexcel.renderer.IssueXlsRenderer;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import webwork.action.ActionContext;

public class XlsApiImpl implements XlsApi {

    private static Logger log = Logger.getLogger(XlsApiImpl.class);

    private JiraAuthenticationContext authenticationContext;
    private IssueXlsRenderer issueXlsRenderer;

    public XlsApiImpl(JiraAuthenticationContext authenticationContext, IssueXlsRenderer issueXlsRenderer) {
        this.authenticationContext = authenticationContext;
        this.issueXlsRenderer = issueXlsRenderer;
    }

    @Override
    public XlsRenderingResult getXls(String templateName, String title, Issue issue, Map<String, Object> additionalModel) {
        return getXls(templateName, title, Lists.newArrayList(issue), additionalModel);
    }

    @Override
    public XlsRenderingResult getXls(String templateName, String title, List<Issue> issues, Map<String, Object> additionalModel) {
        if (StringUtils.isBlank(templateName)) {
            throw new IllegalArgumentException("Parameter 'templateName' cannot be blank, specify an existing template name (example: \"issue-navigator.xlsx\")");
        }
        if (StringUtils.isBlank(title)) {
            throw new IllegalArgumentException("Parameter 'title' cannot be blank (note: you can pass anything here and override that in the template if you like, see: https://www.vendor.example/documentation)");
        }
        if (CollectionUtils.isEmpty(issues) || issues.contains(null)) {
            throw new IllegalArgumentException("Issues may not be empty and may not contain null values");
        }
        log.debug(String.format("XLS requested from template <%s> merged with <%s>", templateName, Joiner.on(',').join(issues)));
        // The caller's loader is saved so the finally block restores it whether rendering returns
        // or throws. The chaining loader lists this class's own loader first and then the
        // caller's, so classes from either can be found during the render.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        XlsRenderingResult result;
        try {
            Thread.currentThread().setContextClassLoader(new ChainingClassLoader(new ClassLoader[]{
                    getClass().getClassLoader(),
                    contextClassLoader
            }));
            result = issueXlsRenderer.render(authenticationContext, ActionContext.getRequest(),
                    templateName, title, issues, additionalModel);
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
        // With a blank file name from the renderer, a single issue gives its key and several
        // issues give the title, and the template's extension is appended. For example, template
        // "issue-navigator.xlsx" and one issue keyed "ABC-1" give "ABC-1.xlsx".
        if (StringUtils.isBlank(result.getFileName())) {
            String defaultFileName = String.format("%s.%s", (issues.size() == 1) ? issues.get(0).getKey() : title, getDefaultFileExtension(templateName));
            result = new XlsRenderingResult(defaultFileName, result.getBytes());
        }
        return result;
    }

    /**
     * Takes the text after the last dot of the template name, or an empty string when there is
     * none.
     */
    private static String getDefaultFileExtension(String templateName) {
        return FilenameUtils.getExtension(templateName);
    }

}
