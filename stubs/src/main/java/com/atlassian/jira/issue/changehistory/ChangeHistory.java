// Stand-in of Jira's change history entry: the host's data file records no change history, so none is ever made.
package com.atlassian.jira.issue.changehistory;

public class ChangeHistory {
}
