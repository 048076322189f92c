// Stand-in of Jira's link collection: the links of an issue, of which the host's data file records none.
package com.atlassian.jira.issue.link;

public class LinkCollection {
}
