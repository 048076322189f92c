package com.galbevel.jira.plugin.betterexcel.service.helper.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.galbevel.jira.plugin.betterexcel.service.helper.IssueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jirahost.JiraData;
import jirahost.TestHost;
import org.junit.Test;

/**
 * The order of the exported issues: a key list without ORDER BY keeps the listed order, an explicit ORDER BY wins.
 */
public class IssueHelperImplTest {

    private static List<String> keys(List<Issue> issues) {
        List<String> keys = new ArrayList<>();
        for (Issue issue : issues) {
            keys.add(issue.getKey());
        }
        return keys;
    }

    @Test
    public void keyListOrderUnlessTheQueryOrdersExplicitly() throws Exception {
        IssueHelper helper = TestHost.plugin().component(IssueHelper.class);
        JqlQueryParser parser = ComponentAccessor.getComponent(JqlQueryParser.class);
        ApplicationUser admin = JiraData.get().user("admin");

        Query listed = parser.parseQuery("key in (DEMO-3, DEMO-1, DEMO-2)");
        assertFalse(helper.hasExplicitOrdering(listed));
        assertEquals(Arrays.asList("DEMO-3", "DEMO-1", "DEMO-2"), keys(helper.sortIssuesByKeyList(helper.findIssues(admin, listed, 10), listed)));

        Query ordered = parser.parseQuery("key in (DEMO-3, DEMO-1, DEMO-2) ORDER BY key ASC");
        assertTrue(helper.hasExplicitOrdering(ordered));
        assertEquals(Arrays.asList("DEMO-1", "DEMO-2", "DEMO-3"), keys(helper.findIssues(admin, ordered, 10)));
    }
}
