package com.galbevel.jira.plugin.betterexcel.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewVisibilityChecker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import jirahost.TestHost;
import org.junit.Test;

/**
 * The rules of view visibility: context, groups, users, and JQL for a single issue.
 */
public class XlsViewVisibilityCheckerImplTest {

    private static final Set<String> NONE = Collections.emptySet();

    private static XlsView view(Set<XlsViewContext> contexts, Set<String> groups, Set<String> users, String jql) {
        return XlsView.createTransient(1, "View", 0, contexts, "", "issue-navigator.xlsx", groups, users, jql);
    }

    private static boolean visible(String user, XlsView view, XlsViewContext context, String contextJql) {
        XlsViewVisibilityChecker checker = TestHost.plugin().component(XlsViewVisibilityChecker.class);
        TestHost.signIn(user);
        return checker.isVisible(view, context, contextJql);
    }

    @Test
    public void viewIsVisibleOnlyInItsContexts() {
        XlsView view = view(EnumSet.of(XlsViewContext.ISSUE_NAVIGATOR), NONE, NONE, "");

        assertTrue(visible("carol", view, XlsViewContext.ISSUE_NAVIGATOR, ""));
        assertFalse(visible("carol", view, XlsViewContext.JIRA_AGILE_BOARD, ""));
        assertFalse(visible("carol", view, null, ""));
    }

    @Test
    public void viewForGroupsIsVisibleToTheirMembers() {
        XlsView view = view(EnumSet.of(XlsViewContext.ISSUE_NAVIGATOR), Collections.singleton("developers"), NONE, "");

        assertTrue(visible("bob", view, XlsViewContext.ISSUE_NAVIGATOR, ""));
        assertFalse(visible("carol", view, XlsViewContext.ISSUE_NAVIGATOR, ""));
    }

    @Test
    public void viewForUsersIsVisibleToThemByName() {
        XlsView view = view(EnumSet.of(XlsViewContext.ISSUE_NAVIGATOR), NONE, Collections.singleton("carol"), "");

        assertTrue(visible("carol", view, XlsViewContext.ISSUE_NAVIGATOR, ""));
        assertFalse(visible("bob", view, XlsViewContext.ISSUE_NAVIGATOR, ""));
    }

    @Test
    public void viewForJqlIsVisibleOnlyForASingleIssueThatMatches() {
        XlsView view = view(EnumSet.of(XlsViewContext.SINGLE_ISSUE_VIEW, XlsViewContext.ISSUE_NAVIGATOR), NONE, NONE, "status = Open");

        assertTrue(visible("carol", view, XlsViewContext.SINGLE_ISSUE_VIEW, "issue = DEMO-1"));
        assertFalse(visible("carol", view, XlsViewContext.SINGLE_ISSUE_VIEW, "issue = DEMO-3"));
        assertFalse(visible("carol", view, XlsViewContext.ISSUE_NAVIGATOR, "project = DEMO"));
    }
}
