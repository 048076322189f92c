// Stand-in of Jira's issue view helper: renders a field's value with the renderer it uses (wiki for description, environment and comment) and gives an issue's links.
package com.atlassian.jira.issue.views.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Arrays;
import java.util.List;

public class IssueViewUtil {
    private static final List<String> WIKI_FIELDS = Arrays.asList("description", "environment", "comment");

    public String getRenderedContent(String fieldName, String value, Issue issue) {
        String rendererType = WIKI_FIELDS.contains(fieldName) ? "atlassian-wiki-renderer" : "jira-text-renderer";
        return ComponentAccessor.getComponent(RendererManager.class).getRenderedContent(rendererType, value,
                issue != null ? issue.getIssueRenderContext() : null);
    }

    /** The issue's links that the user may see: the host's data file records no links. */
    public LinkCollection getLinkCollection(Issue issue, ApplicationUser user) {
        return new LinkCollection();
    }
}
