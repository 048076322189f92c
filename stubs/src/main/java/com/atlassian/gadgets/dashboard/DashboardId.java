// Stand-in of a dashboard's id: the id of a dashboard of the host's data, as text.
package com.atlassian.gadgets.dashboard;

public final class DashboardId {
    private final String id;

    private DashboardId(String id) {
        this.id = id;
    }

    public static DashboardId valueOf(String id) {
        return new DashboardId(id);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DashboardId && id.equals(((DashboardId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
