// Stand-in of Jira's JQL parse error, thrown by the host's JQL subset.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
