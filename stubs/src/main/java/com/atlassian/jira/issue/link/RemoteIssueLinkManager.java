// Stand-in of Jira's remote issue link manager, handed to templates: the host's data file holds no remote links.
package com.atlassian.jira.issue.link;

public class RemoteIssueLinkManager {
}
