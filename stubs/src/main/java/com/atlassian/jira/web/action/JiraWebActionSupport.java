// Stand-in of Jira's action base: webwork's action support plus the request, redirects and permissions.
package com.atlassian.jira.web.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ServletActionContext;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {
    private static final Map<String, String> XSRF_TOKENS = new ConcurrentHashMap<>();

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getComponent(JiraAuthenticationContext.class).getUser();
    }

    public boolean hasPermission(int permission) {
        return ComponentAccessor.getComponent(PermissionManager.class).hasPermission(permission, getLoggedInUser());
    }

    /** The signed-in user's token against forged requests; the host runs a RequiresXsrfCheck command only with it as atl_token. */
    public String getXsrfToken() {
        ApplicationUser user = getLoggedInUser();
        return XSRF_TOKENS.computeIfAbsent(user == null ? "" : user.getName(), name -> UUID.randomUUID().toString());
    }

    /** Sends a redirect to the address below the context path and returns NONE, so no view is rendered. */
    public String getRedirect(String url) {
        HttpServletResponse response = ServletActionContext.getResponse();
        try {
            if (response != null) {
                response.sendRedirect(getHttpRequest().getContextPath() + url);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return NONE;
    }
}
