// Stand-in of Jira's search query: the JQL text and its ORDER BY clause.
package com.atlassian.query;

import com.atlassian.query.order.OrderBy;

public interface Query {
    String getQueryString();

    OrderBy getOrderByClause();
}
