/*
 * Checks PdfViewVisibilityChecker.isVisible for views built by view(), each enabled for
 * ISSUE_NAVIGATOR and SINGLE_ISSUE_VIEW only. visibleTo signs in each given user in turn and
 * returns, in argument order and separated by spaces, those who see the view, so "" means nobody.
 * The first test covers contexts, groups and users, and the second covers a view's JQL, which is
 * run as the signed-in user against the issue's JQL.
 */
package com.galbevel.jira.plugin.pdfview.service.impl;

import static org.junit.Assert.assertEquals;

import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfViewVisibilityChecker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import jirahost.TestHost;
import org.junit.Test;

/**
 * Which views a user sees in a context: by context, groups, users, and JQL for a single issue.
 */
public class PdfViewVisibilityCheckerImplTest {

    private final PdfViewVisibilityChecker checker = TestHost.plugin().component(PdfViewVisibilityChecker.class);

    @Test
    public void aViewIsVisibleInItsContextsToItsGroupsOrUsers() {
        PdfView everyone = view(set(), set(), "");
        assertEquals("carol", visibleTo(everyone, PdfViewContext.ISSUE_NAVIGATOR, null, "carol"));
        // DASHBOARD is not among the view's contexts, so even a view with no group or user
        // restriction is hidden there.
        assertEquals("", visibleTo(everyone, PdfViewContext.DASHBOARD, null, "carol"));

        assertEquals("bob", visibleTo(view(set("developers"), set(), ""), PdfViewContext.ISSUE_NAVIGATOR, null, "bob", "carol"));
        assertEquals("carol", visibleTo(view(set(), set("carol"), ""), PdfViewContext.ISSUE_NAVIGATOR, null, "bob", "carol", null)); // null: anonymous
        // Groups and users combine as alternatives: bob qualifies through developers, carol by
        // name, and admin through neither.
        assertEquals("bob carol", visibleTo(view(set("developers"), set("carol"), ""), PdfViewContext.ISSUE_NAVIGATOR, null,
                "admin", "bob", "carol"));
    }

    @Test
    public void aViewWithJqlIsVisibleOnlyForTheSingleIssuesItFinds() {
        PdfView bugs = view(set(), set(), "type = Bug");
        // With the view's JQL "type = Bug", DEMO-1 is found and DEMO-2 is not, so only the first
        // shows the view.
        assertEquals("carol", visibleTo(bugs, PdfViewContext.SINGLE_ISSUE_VIEW, "key = DEMO-1", "carol"));
        assertEquals("", visibleTo(bugs, PdfViewContext.SINGLE_ISSUE_VIEW, "key = DEMO-2", "carol"));
        // The search runs as the user: DEV-2 is a bug that carol may not browse.
        assertEquals("bob", visibleTo(bugs, PdfViewContext.SINGLE_ISSUE_VIEW, "key = DEV-2", "bob", "carol"));
        // Outside SINGLE_ISSUE_VIEW a view with JQL is hidden, although the context is enabled for
        // it.
        assertEquals("", visibleTo(bugs, PdfViewContext.ISSUE_NAVIGATOR, "project = DEMO", "carol"));
        // "type =" cannot be parsed; the view is then hidden instead of raising an error.
        assertEquals("", visibleTo(view(set(), set(), "type ="), PdfViewContext.SINGLE_ISSUE_VIEW, "key = DEMO-1", "carol"));
    }

    /** The users, of those given, who see the view. */
    private String visibleTo(PdfView view, PdfViewContext context, String jql, String... users) {
        StringBuilder visible = new StringBuilder();
        for (String user : users) {
            TestHost.signIn(user);
            if (checker.isVisible(view, context, jql)) {
                // The separator goes only between names, so two visible users give "bob carol".
                visible.append(visible.length() > 0 ? " " : "").append(user);
            }
        }
        return visible.toString();
    }

    private static PdfView view(Set<String> groups, Set<String> users, String jql) {
        // Every test view has id 1, name "View", index 0 and template issue-fo.vm; only groups,
        // users and JQL vary.
        return PdfView.createTransient(1, "View", 0, EnumSet.of(PdfViewContext.ISSUE_NAVIGATOR, PdfViewContext.SINGLE_ISSUE_VIEW),
                "", "issue-fo.vm", groups, users, jql);
    }

    private static Set<String> set(String... values) {
        Set<String> set = new HashSet<>();
        Collections.addAll(set, values);
        return set;
    }
}
