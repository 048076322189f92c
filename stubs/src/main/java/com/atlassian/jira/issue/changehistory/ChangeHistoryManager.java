// Stand-in of Jira's change history manager: the change histories of an issue, of which the host's data file records none.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;

public class ChangeHistoryManager {
    /** The histories of the issue that the user may see: the data file holds no history, so the list is empty. */
    public List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user) {
        return new ArrayList<>();
    }
}
