// Stand-in of Jira's issue link manager, handed to templates: the host's data file holds no issue links.
package com.atlassian.jira.issue.link;

public class IssueLinkManager {
}
