// Stand-in of Jira's avatar service, handed to templates.
package com.atlassian.jira.avatar;

public class AvatarService {
}
