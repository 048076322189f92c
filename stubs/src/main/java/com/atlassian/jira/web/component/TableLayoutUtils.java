// Stand-in of Jira's issue table layout helper: turns field names into the columns of an issue table.
package com.atlassian.jira.web.component;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableLayoutUtils {
    /** The fields of the host's issues that a table can show, by id, with their headings. */
    private static final Map<String, String> FIELDS = new LinkedHashMap<>();
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();
    private static final List<String> DEFAULTS = Arrays.asList("issuetype", "issuekey", "summary", "assignee",
            "reporter", "priority", "status", "resolution", "created", "updated", "duedate");

    static {
        FIELDS.put("issuetype", "Type");
        FIELDS.put("issuekey", "Key");
        FIELDS.put("summary", "Summary");
        FIELDS.put("description", "Description");
        FIELDS.put("project", "Project");
        FIELDS.put("assignee", "Assignee");
        FIELDS.put("reporter", "Reporter");
        FIELDS.put("priority", "Priority");
        FIELDS.put("status", "Status");
        FIELDS.put("resolution", "Resolution");
        FIELDS.put("created", "Created");
        FIELDS.put("updated", "Updated");
        FIELDS.put("resolutiondate", "Resolved");
        FIELDS.put("duedate", "Due");
        ALIASES.put("key", "issuekey");
        ALIASES.put("type", "issuetype");
        ALIASES.put("resolved", "resolutiondate");
        ALIASES.put("due", "duedate");
    }

    /**
     * The columns of the named fields, in the order given; names that are no field are left out. When
     * addDefaults is set and no name is a field, Jira's default columns.
     */
    public List<ColumnLayoutItem> getColumns(ApplicationUser user, String context, List<String> fieldNames, boolean addDefaults) {
        List<ColumnLayoutItem> columns = new ArrayList<>();
        for (String name : fieldNames) {
            String id = name.trim().toLowerCase(Locale.ENGLISH);
            id = ALIASES.containsKey(id) ? ALIASES.get(id) : id;
            if (FIELDS.containsKey(id)) {
                columns.add(new ColumnLayoutItem(id, FIELDS.get(id), columns.size()));
            }
        }
        if (columns.isEmpty() && addDefaults) {
            for (String id : DEFAULTS) {
                columns.add(new ColumnLayoutItem(id, FIELDS.get(id), columns.size()));
            }
        }
        return columns;
    }
}
