// Stand-in of Jira's attachment manager: finds an attachment of the host's data by its id.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import jirahost.JiraData;

public class AttachmentManager {
    /** The attachment with that id, or null when no issue has it. */
    public Attachment getAttachment(Long id) {
        return id != null ? JiraData.get().attachment(id) : null;
    }
}
