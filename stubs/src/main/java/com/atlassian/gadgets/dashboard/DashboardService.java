// Stand-in of the dashboard service: the state of a dashboard of the host's data, for a user who may see it.
package com.atlassian.gadgets.dashboard;

import com.atlassian.jira.portal.PortalPageManager;

import jirahost.JiraData;

public class DashboardService {
    private final PortalPageManager portalPageManager = new PortalPageManager();

    /**
     * The dashboard's state, or null when there is no such dashboard. An empty user name is the anonymous
     * user. Throws PermissionException when the user may not see the dashboard.
     */
    public DashboardState get(DashboardId id, String username) throws PermissionException {
        JiraData data = JiraData.get();
        for (JiraData.DashboardData dashboard : data.dashboards) {
            if (String.valueOf(dashboard.id).equals(id.toString())) {
                if (portalPageManager.getPortalPage(data.user(username), dashboard.id) == null) {
                    throw new PermissionException("User <" + username + "> may not see dashboard <" + id + ">");
                }
                return new DashboardState(dashboard);
            }
        }
        return null;
    }
}
