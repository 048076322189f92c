// Stand-in of Jira's avatar: the id of an avatar that the avatar manager reads.
package com.atlassian.jira.avatar;

public class Avatar {
    private final Long id;

    public Avatar(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
