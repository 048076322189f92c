// Stand-in of Jira's custom field manager: the host's data defines no custom fields, so none is found.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

public class CustomFieldManager {
    /** The custom field with that id ("customfield_10000"); the host's data has none, so always null. */
    public CustomField getCustomFieldObject(String id) {
        return null;
    }
}
