/*
 * Declares issue-search helpers that run as a given user: counting from a structured query or a
 * JQL string, fetching up to a limit, detecting explicit ordering in a query, sorting issues by
 * key list, and a per-user count limit.
 */
package com.galbevel.jira.plugin.pdfview.service.helper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.List;

public interface IssueHelper {
	public long countIssues(ApplicationUser user, Query structuredQuery) throws SearchException;

	public long countIssues(ApplicationUser user, String jqlQuery) throws SearchException, JqlParseException;

	public List<Issue> findIssues(ApplicationUser user, Query structuredQuery, int limit) throws SearchException;

	public boolean hasExplicitOrdering(Query query);

	public List<Issue> sortIssuesByKeyList(List<Issue> issues, Query query);

	public int getIssueCountLimit(ApplicationUser user);
}
