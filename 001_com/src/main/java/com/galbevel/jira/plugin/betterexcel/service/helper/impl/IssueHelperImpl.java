/*
 * Runs Jira searches through a cross-version compatibility helper, which does the actual counting
 * and fetching, and bounds each fetch by a per-user limit read from Jira application properties.
 * When a query is a plain "key in (...)" list, the fetched issues can be reordered to follow that
 * list. No state is kept apart from the injected services, so the methods need no particular call
 * order.
 */
package com.galbevel.jira.plugin.betterexcel.service.helper.impl;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableSet;
import com.galbevel.jira.plugin.betterexcel.service.helper.IssueHelper;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class IssueHelperImpl implements IssueHelper {

	private ApplicationProperties applicationProperties;
	private GroupManager groupManager;
	private JiraCompatibilityHelper jiraCompatibilityHelper;
	private JqlQueryParser jqlQueryParser;

	public IssueHelperImpl(ApplicationProperties applicationProperties,
			GroupManager groupManager,
			JiraCompatibilityHelper jiraCompatibilityHelper,
			JqlQueryParser jqlQueryParser) {

		this.applicationProperties = applicationProperties;
		this.groupManager = groupManager;
		this.jiraCompatibilityHelper = jiraCompatibilityHelper;
		this.jqlQueryParser = jqlQueryParser;
	}

	public long countIssues(ApplicationUser user, Query query) {
		// invoke our cross-version compatible search method
		return jiraCompatibilityHelper.searchCount(user, query);
	}

	public long countIssues(ApplicationUser user, String jqlString)
			throws JqlParseException {

		// parse the query so we don't make any assumptions about the JQL
		Query parsedQuery = jqlQueryParser.parseQuery(jqlString);
		// A JqlParseException from parsing reaches the caller before any search is run.
		return this.countIssues(user, parsedQuery);
	}

	public List<Issue> findIssues(ApplicationUser user, Query query,
			int issueCountLimit) {

		// invoke a search using out cross-version compatible search method
		SearchResults searchResults = jiraCompatibilityHelper.search(user,
				query, PagerFilter.newPageAlignedFilter(0, issueCountLimit));

		// aggregate the results into a list
		return jiraCompatibilityHelper.getIssues(searchResults);
	}

	public boolean hasExplicitOrdering(Query query) {
		// A single sort term in the ORDER BY clause is enough to count as explicit ordering.
		return !query.getOrderByClause().getSearchSorts().isEmpty();
	}

	public List<Issue> sortIssuesByKeyList(List<Issue> issueList, Query query) {

		List<String> orderedUniqueKeyList = this
				.parseUniqueIssueKeysFromJql(query.getQueryString());
		// Null means the JQL did not have the key-list form, so there is no order to restore.
		if (orderedUniqueKeyList != null) {

			// String -> Issue
			Map<String, Issue> indexedIssueMap = new HashMap<String, Issue>(
					issueList.size());
			for (Issue issue : issueList) {
				// Keys are upper-cased on both sides, so "abc-1" in the JQL finds issue ABC-1.
				indexedIssueMap.put(issue.getKey().toUpperCase(), issue);
			}

			// build an ordered list based on the key list from the query
			List<Issue> orderedIssueList = new ArrayList<Issue>(
					orderedUniqueKeyList.size());
			// Example: keys [B-2, A-1] and issues [A-1, B-2, C-3] give [B-2, A-1]. An issue absent
			// from the key list is dropped, and a key with no fetched issue is skipped.
			for (String key : orderedUniqueKeyList) {
				Issue issue = indexedIssueMap.get(key.toUpperCase());
				if (issue != null) {
					orderedIssueList.add(issue);
				}
			}

			return orderedIssueList;
		}

		// We don't know the original order, so return the original list.
		return issueList;
	}

	public int getIssueCountLimit(ApplicationUser user) {
		int issueCountLimit = 0;

		// A member of the unlimited group gets Integer.MAX_VALUE; everyone else gets the
		// configured maximum.
		if (this.isUserInMaxUnlimitedGroup(user)) {
			issueCountLimit = Integer.MAX_VALUE;
		} else {
			issueCountLimit = this.getMaxAllowed();
		}

		return issueCountLimit;
	}

	private List<String> parseUniqueIssueKeysFromJql(String query) {
		// matches() needs the whole string to fit: optional leading spaces, "key" or "issuekey",
		// IN, then a parenthesised list of letters, digits, hyphens, commas and whitespace, then
		// anything, such as an ORDER BY. Any other leading clause, e.g. "project = X AND key in
		// (...)", yields null.
		Pattern p = Pattern.compile(
				"\\s*(?:issue)?key\\s+IN\\s+\\(([-a-zA-Z0-9,\\s]+)\\).*",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(query);
		if (m.matches()) {
			String keyList = m.group(1);
			Collection<String> trimmedKeyCollection = Collections2.transform(
					Arrays.asList(keyList.split(",")),
					new Function<String, String>() {
						public String apply(String key) {
							return key.trim().toUpperCase();
						}
					});
			// ImmutableSet drops repeats, whatever their letter case, but keeps first-seen order:
			// "key in (A-1, B-2, a-1)" gives [A-1, B-2].
			return ImmutableSet.copyOf(trimmedKeyCollection).asList();
		} else {
			return null;
		}
	}

	private boolean isUserInMaxUnlimitedGroup(ApplicationUser user) {
		String maxUnlimitedGroupName = applicationProperties
				.getDefaultBackedString("jira.search.views.max.unlimited.group");

		// A blank property means no group is configured, so nobody is unlimited.
		return StringUtils.isNotBlank(maxUnlimitedGroupName)
				&& this.groupManager.getGroupNamesForUser(user).contains(
						maxUnlimitedGroupName);
	}

	private int getMaxAllowed() {
		String propName = "jira.search.views.max.limit";
		String defValue = this.applicationProperties
				.getDefaultBackedString(propName);

		try {
			int retVal = Integer.MAX_VALUE;

			// A blank property means no limit, giving Integer.MAX_VALUE; "1000" gives 1000.
			if (StringUtils.isNotBlank(defValue)) {
				retVal = Integer.valueOf(defValue);
			}

			return retVal;
		} catch (NumberFormatException e) {
			// A value that is not an integer, such as "abc", surfaces as IllegalArgumentException
			// naming both the value and the property key.
			throw new IllegalArgumentException(
					"Cannot get search result restriction limit for: '"
							+ defValue + "' key=" + propName);
		}
	}
}
