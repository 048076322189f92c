// Stand-in of Jira's user manager: the users of the host's data.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import jirahost.JiraData;

public class UserManager {
    public ApplicationUser getUserByName(String name) {
        return JiraData.get().user(name);
    }
}
