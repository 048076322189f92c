/*
 * Decides whether an Excel view is offered to the current user in a given context. A view must be
 * enabled for the context and pass the group and user restriction. In the single-issue context,
 * its optional JQL must then match the issue named in the context JQL, which is checked by running
 * the view's JQL ANDed with that issue key. In every other context, any view with a JQL
 * restriction is hidden.
 */
package com.galbevel.jira.plugin.betterexcel.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewVisibilityChecker;
import com.galbevel.jira.plugin.betterexcel.service.helper.IssueHelper;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class XlsViewVisibilityCheckerImpl implements XlsViewVisibilityChecker {

    private static Logger log = Logger.getLogger(XlsViewVisibilityCheckerImpl.class);
    private GroupManager groupManager;
    private JqlQueryParser jqlQueryParser;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private SearchService searchService;
    private IssueHelper issueHelper;

    public XlsViewVisibilityCheckerImpl(GroupManager groupManager,
            JqlQueryParser jqlQueryParser,
            JiraAuthenticationContext jiraAuthenticationContext,
            SearchService searchService, IssueHelper issueHelper) {
        this.groupManager = groupManager;
        this.jqlQueryParser = jqlQueryParser;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.searchService = searchService;
        this.issueHelper = issueHelper;
    }

    @Override
    public boolean isVisible(XlsView xlsView, XlsViewContext context, String contextJql) {
        log.trace(String.format("Checking the visibility of the XLS view <%s> in context %s", 
                xlsView.getName(), context));
        boolean visible = false;
        // Both gates run before the JQL check, so JQL is only ever executed for views the user is
        // otherwise allowed to see.
        if (xlsView.isVisibleInContext(context) && isVisibleForCurrentUser(xlsView)) {
            if (XlsViewContext.SINGLE_ISSUE_VIEW.equals(context)) {
                visible = isVisibleForContextIssues(xlsView, contextJql);
            } else {
                // In other contexts, views restricted by JQL are hidden
                visible = StringUtils.isBlank(xlsView.getVisibleForJql());
            }
        }
        log.trace(String.format("XLS view <%s> in context %s is %s", 
                xlsView.getName(),
                context,
                visible ? "visible" : "hidden"));
        return visible;
    }

    /**
     * A view with no groups and no users is visible to everyone. Otherwise, membership in any
     * listed group or being named in the user list is enough. For example, with groups {devs} and
     * users {alice}, bob in devs sees it, alice outside devs sees it, and carol in neither does
     * not.
     */
    private boolean isVisibleForCurrentUser(XlsView xlsView) {
        ApplicationUser user = jiraAuthenticationContext.getUser();
        boolean groupsSet = !xlsView.getVisibleForGroups().isEmpty();
        boolean usersSet = !xlsView.getVisibleForUsers().isEmpty();
        boolean bothSet = groupsSet && usersSet;
        boolean noneSet = !groupsSet && !usersSet;
        if (bothSet) {
            return isVisibleForUserViaGroup(xlsView, user) ||
                    isVisibleForUser(xlsView, user);
        } else {
            return noneSet
                    || (groupsSet && isVisibleForUserViaGroup(xlsView, user))
                    || (usersSet && isVisibleForUser(xlsView, user));
        }
    }

    private boolean isVisibleForUserViaGroup(XlsView xlsView, ApplicationUser user) {
        Collection<String> groupNamesForCurrentUser = groupManager
                .getGroupNamesForUser(user);
        Set<String> visibleForGroupNames = xlsView.getVisibleForGroups();
        log.trace(String.format("Checking if at least one of the current user's groups %s is enlisted in %s", 
                groupNamesForCurrentUser, visibleForGroupNames));
        // The view is visible if at least one group name appears in both the view's list and the
        // user's groups.
        return !CollectionUtils.intersection(visibleForGroupNames,
                groupNamesForCurrentUser).isEmpty();
    }

    private boolean isVisibleForUser(XlsView xlsView, ApplicationUser user) {
        // When there is no logged-in user, the lookup is done with a null name.
        final String currentUserName = user != null ? user.getName() : null;
        Set<String> visibleForUserNames = xlsView.getVisibleForUsers();
        log.trace(String.format("Checking if current user <%s> is enlisted in %s", 
                currentUserName, visibleForUserNames));
        return visibleForUserNames.contains(currentUserName);
    }

    private boolean isVisibleForContextIssues(XlsView xlsView, String contextJql) {
        String visibleForJql = xlsView.getVisibleForJql();
        // A blank view JQL means there is no issue restriction, and the method returns true at the
        // end.
        if (StringUtils.isNotBlank(visibleForJql)) {
            // Takes the trimmed text after the first "=". For example, "issue = ABC-1" yields
            // "ABC-1".
            String issueKey = extractIssueKeyFromJql(contextJql);
            if (StringUtils.isBlank(issueKey)) {
                throw new IllegalArgumentException(
                        String.format(
                        "Failed to parse issue key from context JQL <%s>",
                        contextJql));
            }
            // This is set to the original JQL before the try block, so the search-failure log has
            // a value. Once the restriction succeeds, it holds the extended JQL.
            String verifierJql = visibleForJql;
            try {
                Query query = jqlQueryParser.parseQuery(verifierJql);
                verifierJql = restrictJqlScopeWithIssueKey(query, issueKey);
                ApplicationUser user = jiraAuthenticationContext.getUser();
                long issueCount = issueHelper.countIssues(user, verifierJql);
                log.trace(String.format("Visibility verifier JQL <%s> found %d issues",
                        verifierJql, issueCount));
                // The ANDed query can match at most the context issue, so a count of exactly 1
                // means that issue satisfies the view's JQL as seen by the current user.
                return issueCount == 1;
            } catch (JqlParseException ex) {
                log.error(String.format("Failed to parse JQL query <%s>", visibleForJql));
            } catch (SearchException ex) {
                log.error(String.format("Failed to run JQL query <%s>", verifierJql));
            }
            // A parse or search failure is logged and hides the view instead of propagating.
            return false;
        }
        return true;
    }

    private static String extractIssueKeyFromJql(String jql) {
        return StringUtils.substringAfter(jql, "=").trim();
    }

    private String restrictJqlScopeWithIssueKey(Query query, String issueKey) {
        JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder(query);
        // defaultAnd joins the parsed query's clause and the added issue clause with AND, so a
        // view JQL such as project = X is narrowed to the single context issue.
        Query extendedQuery = jqlQueryBuilder.where().defaultAnd().issue(issueKey).buildQuery();
        String verifierJql = searchService.getGeneratedJqlString(extendedQuery);
        log.trace(String.format("Extended JQL: <%s>", verifierJql));
        return verifierJql;
    }
}
