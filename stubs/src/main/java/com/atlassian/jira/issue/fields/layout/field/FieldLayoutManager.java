// Stand-in of Jira's field layout manager, passed to template issues.
package com.atlassian.jira.issue.fields.layout.field;

public class FieldLayoutManager {
}
