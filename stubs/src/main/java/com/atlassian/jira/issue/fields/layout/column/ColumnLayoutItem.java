// Stand-in of Jira's issue table column: a field of the host's issues, its heading and its place in the table.
package com.atlassian.jira.issue.fields.layout.column;

public class ColumnLayoutItem {
    private final String id;
    private final String columnHeadingKey;
    private final int position;

    public ColumnLayoutItem(String id, String columnHeadingKey, int position) {
        this.id = id;
        this.columnHeadingKey = columnHeadingKey;
        this.position = position;
    }

    /** The field's id: "issuekey", "summary", "status" ... */
    public String getId() {
        return id;
    }

    /** The heading's i18n key; the host's fields use their names ("Summary"), which the i18n helper gives back as they are. */
    public String getColumnHeadingKey() {
        return columnHeadingKey;
    }

    /** The column's index in the table, from 0. */
    public int getPosition() {
        return position;
    }
}
