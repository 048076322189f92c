// Stand-in of Jira's Velocity helpers: the parameters every Jira template gets.
package com.atlassian.jira.util;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.HashMap;
import java.util.Map;

public final class JiraVelocityUtils {
    private JiraVelocityUtils() {
    }

    public static Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext) {
        // Only four entries here; Jira's own helper adds many more template tools.
        Map<String, Object> params = new HashMap<>();
        params.put("authcontext", authenticationContext);
        params.put("currentUser", authenticationContext.getUser());
        params.put("i18n", authenticationContext.getI18nHelper());
        params.put("baseurl", new ApplicationProperties().getDefaultBackedString("jira.baseurl"));
        return params;
    }
}
