// Stand-in: an issue of the host's data file, as the Issue stand-in the plugins read.
package jirahost;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueData implements Issue {
    public long id;
    public String key;
    public String project;
    public String summary;
    public String description;
    public String type;
    public String status;
    public String priority;
    public String resolution;
    public String assignee;
    public String reporter;
    public String created;
    public String updated;
    public String resolved;
    public String due;
    public List<Comment> comments = new ArrayList<>();
    public List<Attachment> attachments = new ArrayList<>();

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Project getProjectObject() {
        return JiraData.get().project(project != null ? project : key.substring(0, key.lastIndexOf('-')));
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIssueType() {
        // Issue type, status, priority and resolution are plain strings here, whereas Jira's Issue
        // returns objects of their own types for these.
        return type;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public String getPriority() {
        return priority;
    }

    @Override
    public String getResolution() {
        return resolution;
    }

    @Override
    public ApplicationUser getAssignee() {
        return JiraData.get().user(assignee);
    }

    @Override
    public ApplicationUser getReporter() {
        return JiraData.get().user(reporter);
    }

    @Override
    public Timestamp getCreated() {
        return JiraData.timestamp(created);
    }

    @Override
    public Timestamp getUpdated() {
        return JiraData.timestamp(updated != null ? updated : created);
    }

    @Override
    public Timestamp getResolutionDate() {
        return JiraData.timestamp(resolved);
    }

    @Override
    public Timestamp getDueDate() {
        return JiraData.timestamp(due);
    }

    @Override
    public List<Attachment> getAttachments() {
        for (Attachment attachment : attachments) {
            attachment.issue = this;
        }
        return attachments;
    }

    @Override
    public Object getIssueRenderContext() {
        // Gives back the issue itself rather than a render context object, as Jira's Issue would.
        return this;
    }

    @Override
    public String toString() {
        return key;
    }
}
