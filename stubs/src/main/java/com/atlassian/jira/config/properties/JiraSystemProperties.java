// Stand-in of Jira's system properties: this Jira never runs in development mode.
package com.atlassian.jira.config.properties;

public class JiraSystemProperties {
    private static final JiraSystemProperties INSTANCE = new JiraSystemProperties();

    public static JiraSystemProperties getInstance() {
        return INSTANCE;
    }

    public boolean isDevMode() {
        return false;
    }
}
