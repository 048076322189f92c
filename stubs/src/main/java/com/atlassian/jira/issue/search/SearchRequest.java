// Stand-in of Jira's search request: a saved filter of the host's data, or a query made on the fly.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public class SearchRequest {
    private Long id;
    private String name;
    private Query query;

    public SearchRequest(Query query) {
        this.query = query;
    }

    public SearchRequest(Query query, Long id, String name) {
        this(query);
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }
}
