// Stand-in of Jira's dashboard page: a dashboard of the host's data.
package com.atlassian.jira.portal;

public class PortalPage {
    private final Long id;

    public PortalPage(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
