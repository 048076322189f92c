/*
 * Gives templates the comments, change histories and issue links of an issue, each filtered for
 * the one user fixed at construction. Comments come from a direct call. Change histories and links
 * are fetched by reflection: the compatibility helper supplies both the user type and a user
 * object converted to that type, and the manager method taking that type as its second parameter
 * is looked up at run time. Any failure in that lookup or call is rethrown wrapped in a
 * RuntimeException.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.link.LinkCollection;
import com.atlassian.jira.issue.views.util.IssueViewUtil;
import com.atlassian.jira.user.ApplicationUser;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;

import java.lang.reflect.Method;
import java.util.List;

public class PdfContentTool {

	private ApplicationUser user;
	private CommentManager commentManager;
	private ChangeHistoryManager changeHistoryManager;
	private IssueViewUtil issueViewUtil;

	/** JIRA compatibility helper. */
	private JiraCompatibilityHelper jiraCompatibilityHelper;

	/** Constructor. */
	public PdfContentTool(ApplicationUser user, CommentManager commentManager, ChangeHistoryManager changeHistoryManager,
			IssueViewUtil issueViewUtil, JiraCompatibilityHelper jiraCompatibilityHelper) {
		this.user = user;
		this.commentManager = commentManager;
		this.changeHistoryManager = changeHistoryManager;
		this.issueViewUtil = issueViewUtil;

		this.jiraCompatibilityHelper = jiraCompatibilityHelper;
	}

	/** Returns comments list for specified issue. */
	public List<Comment> commentsByIssue(Issue issue) {
		return commentManager.getCommentsForUser(issue, user);
	}

	/** Returns change histories list for specified issue. */
	@SuppressWarnings("unchecked")
	public List<ChangeHistory> changeHistoriesByIssue(Issue issue) {

		// The helper converts the stored ApplicationUser into the type that getUserClass reports,
		// and the cast below checks that the two agree before the call.
		Object denormalizedUser = jiraCompatibilityHelper.denormalizeUserObject(user);
		Class<?> userClass = jiraCompatibilityHelper.getUserClass();

		try {
			// getDeclaredMethod matches exact parameter types, so the helper's user class must be
			// the very type the manager declares, or NoSuchMethodException is thrown and wrapped
			// below.
			Method getChangeHistoriesForUser = ChangeHistoryManager.class.getDeclaredMethod("getChangeHistoriesForUser",
					Issue.class, userClass);
			return (List<ChangeHistory>) getChangeHistoriesForUser.invoke(changeHistoryManager, issue,
					userClass.cast(denormalizedUser));
		} catch (Exception e) {
			// Wraps the checked reflection exceptions; when the manager itself throws, its
			// exception arrives here as the cause of an InvocationTargetException.
			throw new RuntimeException(e);
		}
	}

	/** Returns LinksCollection for specified issue. */
	public LinkCollection linkCollectionByIssue(Issue issue) {

		Object denormalizedUser = jiraCompatibilityHelper.denormalizeUserObject(user);
		Class<?> userClass = jiraCompatibilityHelper.getUserClass();

		try {
			// Same run-time lookup as for change histories, here on IssueViewUtil.
			Method getLinkCollection = IssueViewUtil.class.getDeclaredMethod("getLinkCollection", Issue.class, userClass);
			return (LinkCollection) getLinkCollection.invoke(issueViewUtil, issue, userClass.cast(denormalizedUser));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
