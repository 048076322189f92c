// Stand-in of Jira's column layout manager: handed to the templates, which call nothing on it here.
package com.atlassian.jira.issue.fields.layout.column;

public class ColumnLayoutManager {
}
