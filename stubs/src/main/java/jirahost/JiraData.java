// Stand-in: the in-memory data of the Jira instance that the host serves (users, projects, issues, filters, dashboards).
package jirahost;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The data file read at start. Its shape is documented in the README; every stand-in service reads it
 * through {@link #get()}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraData {
    private static volatile JiraData current = new JiraData();

    public Map<String, String> properties = new HashMap<>();
    public List<ApplicationUser> users = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    public List<IssueData> issues = new ArrayList<>();
    public List<FilterData> filters = new ArrayList<>();
    public List<DashboardData> dashboards = new ArrayList<>();
    /** Stored ActiveObjects rows of a plugin, by plugin key. */
    public Map<String, StoredTables> activeObjects = new HashMap<>();

    /** Folder that relative attachment paths are read from (the data file's folder). */
    @JsonIgnore
    public File dataDir = new File(".");
    /** Jira's home folder (charts, thumbnails, dev-mode files). */
    @JsonIgnore
    public File home = new File(System.getProperty("java.io.tmpdir"), "jira-home");

    public static JiraData get() {
        return current;
    }

    public static void set(JiraData data) {
        current = data;
    }

    /** Reads a data file; one that names a {@code base} file holds only what it changes of that file. */
    public static JiraData read(File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode tree = mapper.readTree(file);
        JiraData data = new JiraData();
        if (tree.has("base")) {
            data = read(new File(file.getAbsoluteFile().getParentFile(), tree.get("base").getTextValue()));
        }
        data = mapper.updatingReader(data).readValue(tree);
        data.dataDir = file.getAbsoluteFile().getParentFile();
        return data;
    }

    public ApplicationUser user(String name) {
        for (ApplicationUser user : users) {
            if (user.getName().equalsIgnoreCase(String.valueOf(name))) {
                return user;
            }
        }
        return null;
    }

    public Project project(String keyOrId) {
        for (Project project : projects) {
            if (project.getKey().equalsIgnoreCase(keyOrId) || String.valueOf(project.getId()).equals(keyOrId)
                    || project.getName().equalsIgnoreCase(keyOrId)) {
                return project;
            }
        }
        return null;
    }

    public Issue issue(String key) {
        for (IssueData issue : issues) {
            if (issue.getKey().equalsIgnoreCase(key) || String.valueOf(issue.getId()).equals(key)) {
                return issue;
            }
        }
        return null;
    }

    public Attachment attachment(long id) {
        for (IssueData issue : issues) {
            for (Attachment attachment : issue.attachments) {
                if (attachment.getId() == id) {
                    attachment.issue = issue;
                    return attachment;
                }
            }
        }
        return null;
    }

    public List<Comment> comments(Issue issue) {
        return issue instanceof IssueData ? ((IssueData) issue).comments : Collections.<Comment>emptyList();
    }

    public FilterData filter(long id) {
        for (FilterData filter : filters) {
            if (filter.id == id) {
                return filter;
            }
        }
        return null;
    }

    public DashboardData dashboard(long id) {
        for (DashboardData dashboard : dashboards) {
            if (dashboard.id == id) {
                return dashboard;
            }
        }
        return null;
    }

    /** Users may browse a project when it names no groups or they are in one of them. */
    public boolean canBrowse(ApplicationUser user, Project project) {
        if (user == null) {
            return false;
        }
        if (project == null || project.browseGroups.isEmpty()) {
            return true;
        }
        return !Collections.disjoint(project.browseGroups, user.groups);
    }

    public boolean isAdministrator(ApplicationUser user) {
        return user != null && user.groups.contains("jira-administrators");
    }

    /** Dates are written as "2026-11-02" or "2026-11-02T10:15:00". */
    public static Timestamp timestamp(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String value = text.replace('T', ' ');
        return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value.length() == 16 ? value + ":00" : value);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FilterData {
        public long id;
        public String name;
        public String description;
        public String owner;
        public String jql = "";
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DashboardData {
        public long id;
        public String title;
        public String owner;
        /** Groups that may see the dashboard besides its owner; empty means everyone. */
        public List<String> shareGroups = new ArrayList<>();
        public String layout = "AA";
        public List<List<GadgetData>> columns = new ArrayList<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GadgetData {
        public long id;
        public String uri;
        public String color = "color1";
        public Map<String, String> prefs = new HashMap<>();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StoredTables {
        public int modelVersion;
        public Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    }
}
