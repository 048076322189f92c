// Stand-in of Jira's build information: the version that the host plays, from the "jira.version" property.
package com.atlassian.jira.util;

import jirahost.JiraData;

public class BuildUtilsInfo {
    public int[] getVersionNumbers() {
        String version = JiraData.get().properties.getOrDefault("jira.version", "7.13.0");
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i].replaceAll("\\D.*", ""));
        }
        return numbers;
    }
}
