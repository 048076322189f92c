// Stand-in of Jira's ORDER BY clause: the sorts of a query, as "field ASC|DESC".
package com.atlassian.query.order;

import java.util.List;

public class OrderBy {
    private final List<String> searchSorts;

    public OrderBy(List<String> searchSorts) {
        this.searchSorts = searchSorts;
    }

    public List<String> getSearchSorts() {
        return searchSorts;
    }
}
