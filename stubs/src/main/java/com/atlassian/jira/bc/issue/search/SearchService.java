// Stand-in of Jira's search service: searches, counts and the JQL text of a query, through the search provider.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

public class SearchService {
    private final SearchProvider searchProvider = new SearchProvider();

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        return searchProvider.search(query, user, pager);
    }

    public long searchCount(ApplicationUser user, Query query) throws SearchException {
        return searchProvider.searchCount(query, user);
    }

    public String getGeneratedJqlString(Query query) {
        return query.getQueryString();
    }
}
