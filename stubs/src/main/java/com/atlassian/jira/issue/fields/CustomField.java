// Stand-in of Jira's custom field: the type the custom field manager answers with (the host's data has none).
package com.atlassian.jira.issue.fields;

public class CustomField {
}
