// Stand-in of Jira's application properties: the "properties" of the host's data, with Jira's defaults.
package com.atlassian.jira.config.properties;

import java.util.HashMap;
import java.util.Map;

import jirahost.JiraData;

public class ApplicationProperties {
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("jira.title", "Jira");
        DEFAULTS.put("jira.search.views.max.limit", "1000");
        DEFAULTS.put("jira.search.views.default.max", "1000");
    }

    public String getDefaultBackedString(String key) {
        String value = JiraData.get().properties.get(key);
        return value != null ? value : DEFAULTS.get(key);
    }
}
