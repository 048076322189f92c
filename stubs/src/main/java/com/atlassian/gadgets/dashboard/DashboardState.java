// Stand-in of a dashboard's state: id, title, layout and the gadgets of each column of a dashboard of the host's data.
package com.atlassian.gadgets.dashboard;

import com.atlassian.gadgets.GadgetState;

import java.util.ArrayList;
import java.util.List;

import jirahost.JiraData;

public final class DashboardState {
    private final DashboardId id;
    private final String title;
    private final Layout layout;
    private final List<List<GadgetState>> columns = new ArrayList<>();

    public DashboardState(JiraData.DashboardData dashboard) {
        this.id = DashboardId.valueOf(String.valueOf(dashboard.id));
        this.title = dashboard.title;
        this.layout = Layout.valueOf(dashboard.layout);
        for (List<JiraData.GadgetData> column : dashboard.columns) {
            List<GadgetState> gadgets = new ArrayList<>();
            for (JiraData.GadgetData gadget : column) {
                gadgets.add(new GadgetState(gadget));
            }
            columns.add(gadgets);
        }
    }

    public DashboardId getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Layout getLayout() {
        return layout;
    }

    /** The gadgets of each column, in dashboard order. */
    public List<List<GadgetState>> getColumns() {
        return columns;
    }
}
