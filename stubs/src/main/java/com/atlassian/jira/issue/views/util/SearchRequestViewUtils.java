// Stand-in of Jira's search view helper: the title of an export of a search request.
package com.atlassian.jira.issue.views.util;

import com.atlassian.jira.issue.search.SearchRequest;

public final class SearchRequestViewUtils {
    private SearchRequestViewUtils() {
    }

    /** "Filter name (Jira title)" for a saved filter, the Jira title alone for a search that has no name. */
    public static String getTitle(SearchRequest searchRequest, String jiraTitle) {
        String name = searchRequest.getName();
        return name == null || name.trim().isEmpty() ? jiraTitle : name + " (" + jiraTitle + ")";
    }
}
