/*
 * Declares issue searching and counting on behalf of a user. It can reorder search results to
 * follow a key list written in the JQL, and it gives the per-user cap on how many issues one
 * search may return.
 */
package com.galbevel.jira.plugin.betterexcel.service.helper;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

import java.util.List;

public interface IssueHelper {

	long countIssues(ApplicationUser user, Query query) throws SearchException;

	long countIssues(ApplicationUser user, String jqlString) 
			throws SearchException, JqlParseException;

	List<Issue> findIssues(ApplicationUser user, Query query, int issueCountLimit)
			throws SearchException;

	boolean hasExplicitOrdering(Query query);

	/**
	 * Sorts the issue list based on the list of keys in the query.
	 */
	List<Issue> sortIssuesByKeyList(List<Issue> issueList, Query query);

	int getIssueCountLimit(ApplicationUser user);
}
