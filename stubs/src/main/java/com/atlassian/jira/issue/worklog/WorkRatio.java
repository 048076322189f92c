// Stand-in of Jira's work ratio helper, handed to templates.
package com.atlassian.jira.issue.worklog;

public class WorkRatio {
}
