// Stand-in of Jira's field screen renderer factory, handed to templates.
package com.atlassian.jira.issue.fields.screen;

public class FieldScreenRendererFactory {
}
