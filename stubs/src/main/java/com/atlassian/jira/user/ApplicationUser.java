// Stand-in of Jira's user: a user of the host's data file with the groups it belongs to.
package com.atlassian.jira.user;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationUser {
    public String name;
    public String displayName;
    public String email;
    public List<String> groups = new ArrayList<>();

    public String getName() {
        return name;
    }

    /**
     * The key is the name here; in Jira a user's key can differ from its name, as after a rename.
     */
    public String getKey() {
        return name;
    }

    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ApplicationUser && name.equals(((ApplicationUser) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
