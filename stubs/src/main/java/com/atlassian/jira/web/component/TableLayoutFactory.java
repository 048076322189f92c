// Stand-in of Jira's issue table layout factory: handed to the templates, which call nothing on it here.
package com.atlassian.jira.web.component;

public class TableLayoutFactory {
}
