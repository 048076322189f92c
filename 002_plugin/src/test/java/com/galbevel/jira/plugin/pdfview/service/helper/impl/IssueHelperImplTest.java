/*
 * Checks IssueHelper against the test host's data: counting and finding run as the given user, so
 * bob and carol see different issues; found issues can be put back into the order of a key-in
 * list; and the issue count limit depends on a property that names an unlimited group.
 */
package com.galbevel.jira.plugin.pdfview.service.helper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.galbevel.jira.plugin.pdfview.service.helper.IssueHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jirahost.JiraData;
import jirahost.TestHost;
import org.junit.Test;

/**
 * Issues counted and found through the SearchProvider as the user, the count limit and the key-list order.
 */
public class IssueHelperImplTest {

    private final IssueHelper helper = TestHost.plugin().component(IssueHelper.class);
    private final ApplicationUser bob = JiraData.get().user("bob");
    private final ApplicationUser carol = JiraData.get().user("carol");

    @Test
    public void countsAndFindsWhatTheUserMayBrowseInKeyListOrder() throws Exception {
        // The same JQL gives 2 issues for bob and 0 for carol, so the count covers only the issues
        // each user may browse.
        assertEquals(2, helper.countIssues(bob, "project = DEV"));
        assertEquals(0, helper.countIssues(carol, "project = DEV"));

        Query keyList = new JqlQueryParser().parseQuery("key in (DEMO-3, DEV-1, demo-1, DEMO-2)");
        assertFalse(helper.hasExplicitOrdering(keyList));
        // carol cannot browse DEV-1, so it is dropped; the lower-case demo-1 matches DEMO-1; and
        // sorting follows the list, which gives DEMO-3, DEMO-1, DEMO-2. Without ORDER BY,
        // hasExplicitOrdering is false.
        assertEquals("[DEMO-3, DEMO-1, DEMO-2]", keys(helper.sortIssuesByKeyList(helper.findIssues(carol, keyList, 10), keyList)));
        // A limit of 2 caps the result at two of the three issues carol could see.
        assertEquals(2, helper.findIssues(carol, keyList, 2).size());
        assertTrue(helper.hasExplicitOrdering(new JqlQueryParser().parseQuery("key in (DEMO-3, DEMO-1) ORDER BY key")));
    }

    @Test
    public void theLimitIsLiftedForTheUnlimitedGroup() {
        Map<String, String> properties = JiraData.get().properties;
        assertEquals(1000, helper.getIssueCountLimit(bob));
        // Naming "developers" lifts bob's limit to Integer.MAX_VALUE while carol keeps 1000, so
        // only members of that group are unlimited; finally removes the property for later tests.
        properties.put("jira.search.views.max.unlimited.group", "developers");
        try {
            assertEquals(Integer.MAX_VALUE, helper.getIssueCountLimit(bob));
            assertEquals(1000, helper.getIssueCountLimit(carol));
        } finally {
            properties.remove("jira.search.views.max.unlimited.group");
        }
    }

    private static String keys(List<Issue> issues) {
        List<String> keys = new ArrayList<>();
        for (Issue issue : issues) {
            keys.add(issue.getKey());
        }
        return keys.toString();
    }
}
