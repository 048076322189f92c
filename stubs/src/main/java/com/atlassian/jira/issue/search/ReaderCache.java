// Stand-in of Jira's index reader cache: handed to the 2D statistics renderer, which calls nothing on it.
package com.atlassian.jira.issue.search;

public class ReaderCache {
}
