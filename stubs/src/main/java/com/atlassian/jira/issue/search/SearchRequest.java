// Stand-in of Jira's search request: a saved filter of the host's data, or a query made on the fly.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import jirahost.JiraData;

public class SearchRequest {
    private Long id;
    private String name;
    private String owner;
    private Query query;

    public SearchRequest(Query query) {
        this.query = query;
    }

    public SearchRequest(Query query, Long id, String name, String owner) {
        this(query);
        this.id = id;
        this.name = name;
        this.owner = owner;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ApplicationUser getOwner() {
        return JiraData.get().user(owner);
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }
}
