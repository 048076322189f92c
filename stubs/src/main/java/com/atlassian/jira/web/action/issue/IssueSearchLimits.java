// Stand-in of Jira's search limits: the most issues a search view may show.
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.config.properties.ApplicationProperties;

public class IssueSearchLimits {
    public int getMaxResults() {
        return Integer.parseInt(new ApplicationProperties().getDefaultBackedString("jira.search.views.default.max"));
    }
}
