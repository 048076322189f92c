// Stand-in of Jira's query: keeps the JQL text; the host's JQL subset is evaluated from that text.
package com.atlassian.query;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.order.OrderBy;

import jirahost.Jql;

public class QueryImpl implements Query {
    private final String queryString;

    /** The where clause is not kept apart: the text holds it. */
    public QueryImpl(Object whereClause, String queryString) {
        this.queryString = queryString == null ? "" : queryString;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public OrderBy getOrderByClause() {
        try {
            return new OrderBy(Jql.parse(queryString).getOrderBy());
        } catch (JqlParseException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return queryString;
    }
}
