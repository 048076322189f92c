package com.galbevel.jira.plugin.pdfview.service.impl;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfViewVisibilityChecker;
import com.galbevel.jira.plugin.pdfview.service.helper.IssueHelper;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Decides whether a PDF view is offered in a given context to the current user. It combines the
 * context, the group and user lists, and an optional JQL filter.
 */
public class PdfViewVisibilityCheckerImpl implements PdfViewVisibilityChecker {

	private static Logger log =
			Logger.getLogger(PdfViewVisibilityCheckerImpl.class);

	private GroupManager groupManager;
	private JqlQueryParser jqlQueryParser;
	private JiraAuthenticationContext jiraAuthenticationContext;
	private SearchService searchService;
	private IssueHelper issueHelper;

	public PdfViewVisibilityCheckerImpl(GroupManager groupManager,
											JqlQueryParser jqlQueryParser,
											JiraAuthenticationContext jiraAuthenticationContext,
											SearchService searchService,
											IssueHelper issueHelper) {
		this.groupManager = groupManager;
		this.jqlQueryParser = jqlQueryParser;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.searchService = searchService;
		this.issueHelper = issueHelper;
	}

	@Override
	public boolean isVisible(PdfView pdfView, PdfViewContext context, String contextJql) {
		log.trace(String.format("Checking the visibility of the PDF view <%s> in context %s", pdfView.getName(), context));

		// Stays false unless both the context check and the user check pass. Because &&
		// short-circuits, the JQL search runs only for views that passed them.
		boolean visible = false;

		// Check whether this PDF view should be visible for the context
		// and for the current user
		if (pdfView.isVisibleInContext(context) && isVisibleForCurrentUser(pdfView)) {

			// In the single issue view, the issue is checked against the configured JQL
			if (PdfViewContext.SINGLE_ISSUE_VIEW.equals(context)) {
				// A blank issue key in contextJql throws IllegalArgumentException out of this
				// method instead of hiding the view.
				visible = isVisibleForContextIssues(pdfView, contextJql);
			} else {

				// In other contexts, the view is visible only if no JQL is configured
				visible = StringUtils.isBlank(pdfView.getVisibleForJql());
			}
		}

		log.trace(String.format("PDF view <%s> in context %s is %s",
						pdfView.getName(), context, visible ? "visible" : "hidden"));

		return visible;
	}

	private boolean isVisibleForCurrentUser(PdfView pdfView) {

		// Checking whether the view should be presented for the current user
		ApplicationUser user = jiraAuthenticationContext.getUser();

		// An empty list means no restriction. With neither list set everyone sees the view, and
		// with one set only that list decides. With both set, matching either one is enough. For
		// example, groups {admins} and no users shows the view only to members of admins.
		boolean groupsSet = !pdfView.getVisibleForGroups().isEmpty();
		boolean usersSet = !pdfView.getVisibleForUsers().isEmpty();
		boolean bothSet = groupsSet && usersSet;
		boolean noneSet = !groupsSet && !usersSet;

		if (bothSet)
			return isVisibleForUserViaGroup(pdfView, user) || isVisibleForUser(pdfView, user);
		else
			return noneSet || groupsSet && isVisibleForUserViaGroup(pdfView, user) || usersSet && isVisibleForUser(pdfView, user);
	}

	private boolean isVisibleForUserViaGroup(PdfView pdfView, ApplicationUser user) {
		Collection<String> groupNamesForCurrentUser = groupManager.getGroupNamesForUser(user);
		Set<String> visibleForGroupNames = pdfView.getVisibleForGroups();

		log.trace(String.format("Checking if at least one of the current user's groups %s is enlisted in %s",
						groupNamesForCurrentUser, visibleForGroupNames));

		// Returning true if at least one target group is among the user's groups
		return !CollectionUtils.intersection(visibleForGroupNames, groupNamesForCurrentUser).isEmpty();
	}

	private boolean isVisibleForUser(PdfView pdfView, ApplicationUser user) {
		String currentUserName = user != null ? user.getName() : null;
		Set<String> visibleForUserNames = pdfView.getVisibleForUsers();

		log.trace(String.format("Checking if current user <%s> is enlisted in %s", currentUserName, visibleForUserNames));

		// Verify that this set contains the current user
		return visibleForUserNames.contains(currentUserName);
	}

	private boolean isVisibleForContextIssues(PdfView pdfView, String contextJql) {

		// Extract the JQL query for checking the visibility of this PDF view
		String visibleForJql = pdfView.getVisibleForJql();

		// If this PDF view is configured with the delimiting JQL query...
		if (StringUtils.isNotBlank(visibleForJql)) {

			// Pull out the issue key from the context JQL query
			String issueKey = extractIssueKeyFromJql(contextJql);
			// substringAfter yields an empty string when contextJql has no "=", which ends here.
			if (StringUtils.isBlank(issueKey))
				throw new IllegalArgumentException(String.format("Failed to parse issue key from context JQL <%s>", contextJql));

			// Run the specified JQL verifier and check whether the issue matches it
			String verifierJql = visibleForJql;
			try {
				// Parse and search failures are caught below and hide the view. The blank-key
				// exception above is not caught.
				Query query = jqlQueryParser.parseQuery(verifierJql);
				// verifierJql is reassigned only after a successful parse, so the parse error log
				// shows the configured JQL.
				verifierJql = restrictJqlScopeWithIssueKey(query, issueKey);

				ApplicationUser user = jiraAuthenticationContext.getUser();
				long issueCount = issueHelper.countIssues(user, verifierJql);

				log.trace(String.format("Visibility verifier JQL <%s> found %d issues", verifierJql, issueCount));

				// The query is limited to a single issue key, so exactly one hit means that issue
				// matches the configured JQL.
				return issueCount == 1;
			} catch (JqlParseException ex) {

				// Invalid JQL is treated like a "no match, hide the PDF view" result
				log.error(String.format("Failed to parse JQL query <%s>", visibleForJql));
			} catch (SearchException ex) {
				log.error(String.format("Failed to run JQL query <%s>", verifierJql));
			}

			// Reached after either exception, so a failing query hides the view.
			return false;
		}

		// Since no verifier JQL is configured, the view is considered visible
		return true;
	}

	/**
	 * Takes everything after the first "=", so "issue = ABC-1" gives "ABC-1". Only a single key
	 * clause in contextJql yields a usable key.
	 */
	private static String extractIssueKeyFromJql(String jql) {
		return StringUtils.substringAfter(jql, "=").trim();
	}

	/**
	 * ANDs an issue clause onto the parsed query, so "project = ABC" becomes roughly "project =
	 * ABC AND issue = ABC-1". The result is then rendered back to a JQL string for countIssues.
	 */
	private String restrictJqlScopeWithIssueKey(Query query, String issueKey) {
		JqlQueryBuilder jqlQueryBuilder = JqlQueryBuilder.newBuilder(query);
		Query extendedQuery = jqlQueryBuilder.where().defaultAnd().issue(issueKey).buildQuery();

		String verifierJql = searchService.getGeneratedJqlString(extendedQuery);
		log.trace(String.format("Extended JQL: <%s>", verifierJql));

		return verifierJql;
	}
}
