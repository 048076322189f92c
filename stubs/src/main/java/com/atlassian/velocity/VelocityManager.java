// Stand-in of Jira's Velocity manager type.
package com.atlassian.velocity;

public interface VelocityManager {
}
