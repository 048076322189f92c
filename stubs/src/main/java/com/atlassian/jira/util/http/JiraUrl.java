// Stand-in of Jira's URL helper: the base address of the request.
package com.atlassian.jira.util.http;

import javax.servlet.http.HttpServletRequest;

public final class JiraUrl {
    private JiraUrl() {
    }

    public static String constructBaseUrl(HttpServletRequest request) {
        int port = request.getServerPort();
        boolean defaultPort = (port == 80 && "http".equals(request.getScheme())) || (port == 443 && "https".equals(request.getScheme()));
        return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
    }
}
