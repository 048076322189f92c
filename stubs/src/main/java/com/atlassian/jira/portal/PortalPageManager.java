// Stand-in of Jira's dashboard page manager: the dashboards of the host's data and who may see them.
package com.atlassian.jira.portal;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.util.collect.EnclosedIterable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jirahost.JiraData;

public class PortalPageManager {
    /** Every dashboard, whoever may see it. */
    public EnclosedIterable<PortalPage> getAll() {
        final List<PortalPage> pages = new ArrayList<>();
        for (JiraData.DashboardData dashboard : JiraData.get().dashboards) {
            pages.add(new PortalPage(dashboard.id));
        }
        return new EnclosedIterable<PortalPage>() {
            @Override
            public void foreach(Consumer<PortalPage> sink) {
                for (PortalPage page : pages) {
                    sink.consume(page);
                }
            }
        };
    }

    /**
     * The dashboard, or null when there is none or the user may not see it: its owner, the members of its
     * share groups and, when it names no share groups, everyone may.
     */
    public PortalPage getPortalPage(ApplicationUser user, Long id) {
        JiraData.DashboardData dashboard = id != null ? JiraData.get().dashboard(id) : null;
        if (dashboard == null) {
            return null;
        }
        boolean visible = dashboard.shareGroups.isEmpty()
                || (user != null && (user.getName().equalsIgnoreCase(dashboard.owner) || !Collections.disjoint(dashboard.shareGroups, user.groups)));
        return visible ? new PortalPage(dashboard.id) : null;
    }
}
