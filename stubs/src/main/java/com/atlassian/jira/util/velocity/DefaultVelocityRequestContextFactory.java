// Stand-in of Jira's Velocity request context factory: keeps the current request's base URL for the rendering thread.
package com.atlassian.jira.util.velocity;

import javax.servlet.http.HttpServletRequest;

public class DefaultVelocityRequestContextFactory {
    private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();

    public static void cacheVelocityRequestContext(String baseUrl, HttpServletRequest request) {
        BASE_URL.set(baseUrl);
    }
}
