// Stand-in of Jira's issue: the fields that the plugins and their templates read.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.List;

public interface Issue {
    Long getId();

    String getKey();

    Project getProjectObject();

    String getSummary();

    String getDescription();

    String getIssueType();

    String getStatus();

    String getPriority();

    String getResolution();

    ApplicationUser getAssignee();

    ApplicationUser getReporter();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getResolutionDate();

    Timestamp getDueDate();

    List<Attachment> getAttachments();

    /** The context handed to the renderers: here the issue itself. */
    Object getIssueRenderContext();
}
