// Stand-in of the dashboard permission error: thrown when a user asks for a dashboard they may not see.
package com.atlassian.gadgets.dashboard;

public class PermissionException extends RuntimeException {
    public PermissionException(String message) {
        super(message);
    }
}
