// Stand-in of Jira's authentication context: the user signed in for the current request thread.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class JiraAuthenticationContext {
    private static final ThreadLocal<ApplicationUser> USER = new ThreadLocal<>();

    public ApplicationUser getUser() {
        return USER.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        USER.set(user);
    }

    public I18nHelper getI18nHelper() {
        return new I18nHelper();
    }
}
