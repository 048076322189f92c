// Stand-in of Jira's group manager: the groups a user of the host's data belongs to.
package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.Collections;

public class GroupManager {
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return user == null ? Collections.<String>emptyList() : Collections.unmodifiableList(user.groups);
    }
}
