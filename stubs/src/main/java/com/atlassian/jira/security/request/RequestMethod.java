// Stand-in of the HTTP methods an action may be called with.
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET,
    POST
}
