// Stand-in of Jira's permission ids.
package com.atlassian.jira.security;

public final class Permissions {
    public static final int ADMINISTER = 0;
    public static final int BROWSE = 10;

    private Permissions() {
    }
}
