// Stand-in of Jira's template issue: the issue that templates see, answering every issue field from the wrapped issue.
package com.atlassian.jira.mail;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;

import java.sql.Timestamp;
import java.util.List;

public class TemplateIssue implements Issue {
    private final Issue issue;

    public TemplateIssue(Issue issue, FieldLayoutManager fieldLayoutManager, RendererManager rendererManager,
            CustomFieldManager customFieldManager, JiraDurationUtils jiraDurationUtils,
            AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory) {
        // Only the wrapped issue is kept and the managers and duration formatter are ignored,
        // whereas Jira's template issue uses them for rendered and formatted field values.
        this.issue = issue;
    }

    @Override
    public Long getId() {
        return issue.getId();
    }

    @Override
    public String getKey() {
        return issue.getKey();
    }

    @Override
    public Project getProjectObject() {
        return issue.getProjectObject();
    }

    @Override
    public String getSummary() {
        return issue.getSummary();
    }

    @Override
    public String getDescription() {
        return issue.getDescription();
    }

    @Override
    public String getIssueType() {
        return issue.getIssueType();
    }

    @Override
    public String getStatus() {
        return issue.getStatus();
    }

    @Override
    public String getPriority() {
        return issue.getPriority();
    }

    @Override
    public String getResolution() {
        return issue.getResolution();
    }

    @Override
    public ApplicationUser getAssignee() {
        return issue.getAssignee();
    }

    @Override
    public ApplicationUser getReporter() {
        return issue.getReporter();
    }

    @Override
    public Timestamp getCreated() {
        return issue.getCreated();
    }

    @Override
    public Timestamp getUpdated() {
        return issue.getUpdated();
    }

    @Override
    public Timestamp getResolutionDate() {
        return issue.getResolutionDate();
    }

    @Override
    public Timestamp getDueDate() {
        return issue.getDueDate();
    }

    @Override
    public List<Attachment> getAttachments() {
        return issue.getAttachments();
    }

    @Override
    public Object getIssueRenderContext() {
        return issue.getIssueRenderContext();
    }

    @Override
    public String toString() {
        return issue.toString();
    }
}
