// Stand-in of Jira's project: a project of the host's data file.
package com.atlassian.jira.project;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Project {
    public long id;
    public String key;
    public String name;
    public String lead;
    /** Groups whose members may browse the project; empty means every signed-in user. */
    public List<String> browseGroups = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return key;
    }
}
