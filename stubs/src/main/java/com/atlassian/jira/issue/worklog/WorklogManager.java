// Stand-in of Jira's worklog manager, handed to templates: the host's data file holds no worklogs.
package com.atlassian.jira.issue.worklog;

public class WorklogManager {
}
