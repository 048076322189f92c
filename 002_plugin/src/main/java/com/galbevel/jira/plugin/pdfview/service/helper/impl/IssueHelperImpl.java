/*
 * Wraps Jira's search, JQL parsing, application properties and group membership to count and fetch
 * issues for a user, reorder results, and work out how many issues a user may export. A JQL string
 * is parsed into a Query and then counted or searched through the search provider. When the query
 * is a plain key list, sortIssuesByKeyList puts the results back into the order the keys were
 * written in. The issue cap comes from two Jira search-view properties: members of the configured
 * unlimited group get no cap, everyone else gets the configured maximum.
 */
package com.galbevel.jira.plugin.pdfview.service.helper.impl;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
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
import com.galbevel.jira.plugin.pdfview.service.helper.IssueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Helper to get data from the issues.
 */
public class IssueHelperImpl implements IssueHelper {

    private ApplicationProperties applicationProperties;
    private GroupManager groupManager;
    private JqlQueryParser jqlQueryParser;
    private SearchProvider searchProvider;

    public IssueHelperImpl(ApplicationProperties applicationProperties, GroupManager groupManager,
            JqlQueryParser jqlQueryParser, SearchProvider searchProvider) {
        this.applicationProperties = applicationProperties;
        this.groupManager = groupManager;
        this.jqlQueryParser = jqlQueryParser;
        this.searchProvider = searchProvider;
    }

    @Override
    public long countIssues(ApplicationUser user, Query query) throws SearchException {
        // The count runs with the given user's permissions, so issues that user cannot see are not
        // counted.
        return searchProvider.searchCount(query, user);
    }

    @Override
    public long countIssues(ApplicationUser user, String query) throws SearchException, JqlParseException {
        // A malformed string fails here with JqlParseException before any search runs.
        Query parsedQuery = jqlQueryParser.parseQuery(query);
        return countIssues(user, parsedQuery);
    }

    @Override
    public List<Issue> findIssues(ApplicationUser user, Query query, int limit) throws SearchException {
        // Results always start at the first issue, and at most limit issues are returned.
        SearchResults searchResults = searchProvider.search(query, user, PagerFilter.newPageAlignedFilter(0, limit));
        // A null result from the provider becomes an empty list, so callers never receive null.
        return searchResults != null ? searchResults.getIssues() : Collections.<Issue> emptyList();
    }

    @Override
    public boolean hasExplicitOrdering(Query query) {
        // True only when the query has an ORDER BY clause with at least one sort field.
        return !query.getOrderByClause().getSearchSorts().isEmpty();
    }

    @Override
    public List<Issue> sortIssuesByKeyList(List<Issue> issues, Query query) {
        // Look for the explicit key list criteria and return issues in the
        // same order as they are specified in the key list:
        List<String> issueKeys = parseUniqueIssueKeysFromJql(query.getQueryString());
        // Null means the JQL is not a bare key list, so the issues are returned unchanged in
        // search order.
        if (issueKeys != null) {
            Map<String, Issue> lookup = new HashMap<String, Issue>(issues.size());
            for (Issue issue : issues) {
                // Keys are upper-cased on both sides so that "abc-1" in the JQL finds issue
                // "ABC-1".
                lookup.put(issue.getKey().toUpperCase(), issue);
            }
            List<Issue> orderedIssues = new ArrayList<Issue>(issueKeys.size());
            for (String issueKey : issueKeys) {
                Issue issue = lookup.get(issueKey.toUpperCase());
                // Keys that matched no returned issue are skipped. Returned issues whose key is
                // not in the list are also left out of the result.
                if (issue != null) {
                    orderedIssues.add(issue);
                }
            }
            return orderedIssues;
        }
        return issues;
    }

    @Override
    public int getIssueCountLimit(ApplicationUser user) {
        // Group membership is checked first, so an unlimited-group member is never capped even
        // when a maximum is set.
        if (isUserInMaxUnlimitedGroup(user)) {
            return Integer.MAX_VALUE;
        }
        return getMaxAllowed();
    }

    private List<String> parseUniqueIssueKeysFromJql(String jql) {
        // Matches only JQL that begins, after optional whitespace, with "key IN (" or "issuekey IN
        // (", in any case. Group 1 is the text inside the parentheses, and anything after the
        // closing parenthesis is ignored. For example, "key in (ABC-2, abc-1) ORDER BY x" yields
        // "ABC-2" and "ABC-1".
        Pattern pattern = Pattern.compile("\\s*(?:issue)?key\\s+IN\\s+\\(([-a-zA-Z0-9,\\s]+)\\).*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(jql);
        if (matcher.matches()) {
            String keyListString = matcher.group(1);
            Collection<String> normalizedKeys = Collections2.transform(Arrays.asList(keyListString.split(",")),
                    new Function<String, String>() {
                        @Override
                        public String apply(String s) {
                            return s.trim().toUpperCase();
                        }
                    });
            // The set keeps the first occurrence of each upper-cased key in list order and drops
            // repeats, also those that differ only in case.
            return ImmutableSet.copyOf(normalizedKeys).asList();
        }
        return null;
    }

    private boolean isUserInMaxUnlimitedGroup(ApplicationUser user) {
        String maxUnlimitedGroupName = applicationProperties.getDefaultBackedString("jira.search.views.max.unlimited.group");
        // A blank group property means nobody is unlimited, and the group lookup is skipped.
        return StringUtils.isNotBlank(maxUnlimitedGroupName)
                && groupManager.getGroupNamesForUser(user).contains(maxUnlimitedGroupName);
    }

    private int getMaxAllowed() {
        String defaultMax = applicationProperties.getDefaultBackedString("jira.search.views.max.limit");
        int retVal = Integer.MAX_VALUE;
        try {
            // A blank or unset property leaves the limit at Integer.MAX_VALUE, meaning no cap.
            if (StringUtils.isNotBlank(defaultMax)) {
                retVal = Integer.valueOf(defaultMax);
            }
        } catch (NumberFormatException e) {
            // A value such as "abc" fails to parse and is rethrown as IllegalArgumentException
            // naming the property key.
            throw new IllegalArgumentException("Cannot get search result restriction limit for: '" + defaultMax + "' key="
                    + "jira.search.views.max.limit");
        }
        return retVal;
    }

}
