// Stand-in of the shared application properties: Jira's home folder.
package com.atlassian.sal.api;

import java.io.File;

import jirahost.JiraData;

public class ApplicationProperties {
    public File getHomeDirectory() {
        return JiraData.get().home;
    }
}
