// Stand-in of Jira's JQL builder: ANDs clauses onto a query's JQL text.
package com.atlassian.jira.jql.builder;

import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

import java.util.ArrayList;
import java.util.List;

import jirahost.JiraData;

public class JqlQueryBuilder {
    private final List<String> clauses = new ArrayList<>();
    private final List<String> sorts = new ArrayList<>();

    public static JqlQueryBuilder newBuilder() {
        return new JqlQueryBuilder();
    }

    public static JqlQueryBuilder newBuilder(Query query) {
        JqlQueryBuilder builder = new JqlQueryBuilder();
        String where = whereOf(query.getQueryString());
        if (!where.isEmpty()) {
            builder.clauses.add(where);
        }
        builder.sorts.addAll(query.getOrderByClause().getSearchSorts());
        return builder;
    }

    private static String whereOf(String jql) {
        return jql.replaceAll("(?is)^(.*?)\\s*\\border\\s+by\\b.*$", "$1").trim();
    }

    /** The clause builder: clauses are always ANDed here. */
    public JqlQueryBuilder where() {
        return this;
    }

    /**
     * This does nothing, since clauses are always ANDed here; in Jira this call sets AND as the
     * builder's default operator.
     */
    public JqlQueryBuilder defaultAnd() {
        return this;
    }

    public JqlQueryBuilder issue(String... keys) {
        clauses.add(keys.length == 1 ? "issue = " + keys[0] : "issue in (" + String.join(", ", keys) + ")");
        return this;
    }

    public JqlQueryBuilder project(String... projects) {
        clauses.add(projects.length == 1 ? "project = " + projects[0] : "project in (" + String.join(", ", projects) + ")");
        return this;
    }

    /** The saved filter's own clauses, as the host's JQL subset has no filter clause. */
    public JqlQueryBuilder savedFilter(String filterId) {
        // Only a numeric id works here, and an unknown id throws at once; Jira's builder just adds
        // a filter clause, which also takes a filter name.
        JiraData.FilterData filter = JiraData.get().filter(Long.parseLong(filterId));
        if (filter == null) {
            throw new IllegalArgumentException("No saved filter with the id " + filterId);
        }
        String where = whereOf(filter.jql);
        if (!where.isEmpty()) {
            clauses.add(where);
        }
        return this;
    }

    public Query buildQuery() {
        String jql = String.join(" AND ", clauses);
        if (!sorts.isEmpty()) {
            jql = (jql + " ORDER BY " + String.join(", ", sorts)).trim();
        }
        return new QueryImpl(null, jql);
    }
}
