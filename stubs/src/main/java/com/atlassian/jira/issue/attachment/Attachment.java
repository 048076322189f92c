// Stand-in of Jira's attachment: a file of the host's data folder attached to an issue.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;

import java.io.File;
import java.sql.Timestamp;

import jirahost.JiraData;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment {
    public long id;
    public String filename;
    public String mimeType;
    /** Path of the file, relative to the data file's folder. */
    public String file;
    public String author;
    public String created;
    @JsonIgnore
    public Issue issue;

    public Long getId() {
        return id;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimetype() {
        return mimeType;
    }

    public Long getFilesize() {
        return getFile().length();
    }

    public Timestamp getCreated() {
        return JiraData.timestamp(created);
    }

    public Issue getIssueObject() {
        return issue;
    }

    public File getFile() {
        return new File(JiraData.get().dataDir, file != null ? file : filename);
    }
}
