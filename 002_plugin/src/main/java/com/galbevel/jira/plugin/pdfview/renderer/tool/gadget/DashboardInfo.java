/*
 * Read-only view over a dashboard state that exposes its id as a string, its title and its layout,
 * each read from the wrapped state at call time.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool.gadget;

import com.atlassian.gadgets.dashboard.DashboardState;
import com.atlassian.gadgets.dashboard.Layout;

public class DashboardInfo {
	private final DashboardState dashboardState;

	public DashboardInfo(DashboardState dashboardState) {
		this.dashboardState = dashboardState;
	}

	public DashboardState getDashboardState() {
		return dashboardState;
	}

	public String getId() {
		return dashboardState.getId().toString();
	}

	public String getTitle() {
		return dashboardState.getTitle();
	}

	public Layout getLayout() {
		return dashboardState.getLayout();
	}

}
