// Stand-in of Jira's JQL parser: checks the text against the host's JQL subset.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;

import jirahost.Jql;

public class JqlQueryParser {
    public Query parseQuery(String jql) throws JqlParseException {
        Jql.parse(jql);
        return new QueryImpl(null, jql);
    }
}
