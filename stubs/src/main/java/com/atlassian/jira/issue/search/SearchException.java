// Stand-in of Jira's search error.
package com.atlassian.jira.issue.search;

public class SearchException extends Exception {
    public SearchException(String message, Throwable cause) {
        super(message, cause);
    }
}
