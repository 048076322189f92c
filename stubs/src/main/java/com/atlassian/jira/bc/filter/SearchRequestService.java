// Stand-in of Jira's filter service: the saved filters of the host's data.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.query.QueryImpl;

import jirahost.JiraData;

public class SearchRequestService {
    /** The filter with that id, or null when there is none or the user is anonymous. */
    public SearchRequest getFilter(JiraServiceContextImpl context, long filterId) {
        JiraData.FilterData filter = JiraData.get().filter(filterId);
        if (filter == null || context.getLoggedInApplicationUser() == null) {
            return null;
        }
        return new SearchRequest(new QueryImpl(null, filter.jql), filter.id, filter.name);
    }
}
