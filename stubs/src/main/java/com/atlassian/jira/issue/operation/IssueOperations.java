// Stand-in of Jira's issue operations: the view operation handed to templates.
package com.atlassian.jira.issue.operation;

public final class IssueOperations {
    public static final String VIEW_ISSUE_OPERATION = "view";

    private IssueOperations() {
    }
}
