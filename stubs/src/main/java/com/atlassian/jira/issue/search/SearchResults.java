// Stand-in of Jira's search results: one page of the matching issues and their total.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class SearchResults {
    private final List<Issue> issues;
    private final int total;

    public SearchResults(List<Issue> issues, int total) {
        this.issues = issues;
        this.total = total;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public int getTotal() {
        return total;
    }
}
