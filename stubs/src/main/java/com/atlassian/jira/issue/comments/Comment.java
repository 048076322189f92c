// Stand-in of Jira's issue comment: a comment of the host's data file.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

import jirahost.JiraData;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {
    public long id;
    public String author;
    public String body;
    public String created;

    public Long getId() {
        return id;
    }

    public ApplicationUser getAuthorApplicationUser() {
        return JiraData.get().user(author);
    }

    public String getBody() {
        return body;
    }

    public Date getCreated() {
        return JiraData.timestamp(created);
    }
}
