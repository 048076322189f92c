// Stand-in of Jira's search provider: runs the host's JQL subset over the issues the user may browse.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.List;

import jirahost.IssueData;
import jirahost.JiraData;
import jirahost.Jql;

public class SearchProvider {
    public SearchResults search(Query query, ApplicationUser user, PagerFilter pager) throws SearchException {
        List<Issue> found = find(query, user);
        int from = Math.min(pager.getStart(), found.size());
        int to = (int) Math.min((long) from + pager.getMax(), found.size());
        // Only this page of issues is kept, without the total count that Jira's search results
        // also carry.
        return new SearchResults(new ArrayList<>(found.subList(from, to)));
    }

    public long searchCount(Query query, ApplicationUser user) throws SearchException {
        return find(query, user).size();
    }

    private static List<Issue> find(Query query, ApplicationUser user) throws SearchException {
        JiraData data = JiraData.get();
        try {
            Jql jql = Jql.parse(query.getQueryString());
            List<Issue> found = new ArrayList<>();
            for (IssueData issue : data.issues) {
                if (data.canBrowse(user, issue.getProjectObject()) && jql.matches(issue)) {
                    found.add(issue);
                }
            }
            found.sort(jql.comparator());
            return found;
        } catch (JqlParseException e) {
            throw new SearchException(e.getMessage(), e);
        }
    }
}
