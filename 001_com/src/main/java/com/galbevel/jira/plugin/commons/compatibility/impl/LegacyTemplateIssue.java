/*
 * Extends TemplateIssue, passing every collaborator on to the superclass constructor, and keeps
 * its own reference to the CustomFieldManager so templates can resolve a custom field from its id
 * through getCustomField.
 */
package com.galbevel.jira.plugin.commons.compatibility.impl;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.mail.TemplateIssue;
import com.atlassian.jira.util.JiraDurationUtils;

public class LegacyTemplateIssue extends TemplateIssue {
    private final CustomFieldManager customFieldManager;

    public LegacyTemplateIssue(Issue issue, FieldLayoutManager fieldLayoutManager, RendererManager rendererManager, CustomFieldManager customFieldManager, JiraDurationUtils jiraDurationUtils, AggregateTimeTrackingCalculatorFactory aggregateTimeTrackingCalculatorFactory) {
        super(issue, fieldLayoutManager, rendererManager, customFieldManager, jiraDurationUtils, aggregateTimeTrackingCalculatorFactory);
        this.customFieldManager = customFieldManager;
    }

    public CustomField getCustomField(String id) {
        // Delegates directly to the manager, so whatever getCustomFieldObject returns for an
        // unknown id is passed straight back to the template.
        return this.customFieldManager.getCustomFieldObject(id);
    }
}
