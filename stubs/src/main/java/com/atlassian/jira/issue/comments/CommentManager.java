// Stand-in of Jira's comment manager: the comments of an issue of the host's data, for a user who may browse it.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

import jirahost.JiraData;

public class CommentManager {
    /** The issue's comments in their order, or none when the user may not browse the issue. */
    public List<Comment> getCommentsForUser(Issue issue, ApplicationUser user) {
        PermissionManager permissionManager = ComponentAccessor.getComponent(PermissionManager.class);
        if (issue == null || !permissionManager.hasPermission(Permissions.BROWSE, issue, user)) {
            return new ArrayList<>();
        }
        // Template issues wrap the stored issue, so it is looked up again by its key.
        Issue stored = JiraData.get().issue(issue.getKey());
        return new ArrayList<>(JiraData.get().comments(stored != null ? stored : issue));
    }
}
