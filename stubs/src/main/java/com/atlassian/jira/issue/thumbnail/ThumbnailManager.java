// Stand-in of Jira's thumbnail manager, handed to templates (thumbnail files come from AttachmentUtils).
package com.atlassian.jira.issue.thumbnail;

public class ThumbnailManager {
}
