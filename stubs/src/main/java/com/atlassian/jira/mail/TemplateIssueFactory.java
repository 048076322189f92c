// Stand-in of Jira's template issue factory: wraps an issue as the template issue that templates see.
package com.atlassian.jira.mail;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.util.JiraDurationUtils;

public class TemplateIssueFactory {
    public TemplateIssue getTemplateIssue(Issue issue) {
        return new TemplateIssue(issue, ComponentAccessor.getComponent(FieldLayoutManager.class),
                ComponentAccessor.getComponent(RendererManager.class), ComponentAccessor.getComponent(CustomFieldManager.class),
                ComponentAccessor.getJiraDurationUtils(), ComponentAccessor.getComponent(AggregateTimeTrackingCalculatorFactory.class));
    }
}
