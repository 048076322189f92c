// Stand-in of Jira's permission manager: ADMINISTER for group jira-administrators, BROWSE by project.
package com.atlassian.jira.security;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import jirahost.JiraData;

public class PermissionManager {
    public boolean hasPermission(int permission, ApplicationUser user) {
        // Any permission other than ADMINISTER goes to every signed-in user, where Jira checks
        // each global permission.
        return permission == Permissions.ADMINISTER ? JiraData.get().isAdministrator(user) : user != null;
    }

    public boolean hasPermission(int permission, Issue issue, ApplicationUser user) {
        return permission == Permissions.BROWSE ? JiraData.get().canBrowse(user, issue.getProjectObject())
                : hasPermission(permission, user);
    }
}
