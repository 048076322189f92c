// Stand-in of Jira's issue table: writes the issues and columns of a layout as a plain HTML table.
package com.atlassian.jira.web.component;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jirahost.Jql;

public class IssueTableWebComponent {
    public String getHtml(IssueTableLayoutBean layout, List<Issue> issues, Pager pager) {
        StringWriter writer = new StringWriter();
        asHtml(writer, layout, issues, pager, null);
        return writer.toString();
    }

    /**
     * Writes the table wrapped in an issuetable-web-component element. The row of the issue with the
     * selected id is marked "focused"; the pager is not read (the table holds the issues given).
     */
    public void asHtml(Writer writer, IssueTableLayoutBean layout, List<Issue> issues, Pager pager, Long selectedIssueId) {
        I18nHelper i18n = new I18nHelper();
        StringBuilder html = new StringBuilder("<issuetable-web-component>");
        if (layout.isDisplayHeaderPager()) {
            // Always from 1 to the list's size, so 25 issues read "1 - 25 of 25"; Jira's table
            // takes these numbers from the pager and the search total.
            html.append("<div class=\"results-count\">").append(issues.isEmpty() ? 0 : 1).append(" - ")
                    .append(issues.size()).append(" of ").append(issues.size()).append("</div>");
        }
        if (layout.isShowExteriorTable()) {
            html.append("<table class=\"exterior\"><tr><td>");
        }
        html.append("<table class=\"").append(escape(layout.getTableCssClass())).append("\">");
        if (layout.isDisplayHeader()) {
            html.append("<thead><tr>");
            for (ColumnLayoutItem column : layout.getColumns()) {
                html.append("<th").append(sortClass(layout, column)).append(">")
                        .append(escape(i18n.getText(column.getColumnHeadingKey()))).append("</th>");
            }
            if (layout.isShowActionColumn()) {
                html.append("<th></th>");
            }
            html.append("</tr></thead>");
        }
        html.append("<tbody>");
        for (Issue issue : issues) {
            html.append(issue.getId().equals(selectedIssueId) ? "<tr class=\"focused\">" : "<tr>");
            for (ColumnLayoutItem column : layout.getColumns()) {
                // Cells hold the value as escaped text; Jira's table renders each column's own
                // HTML, such as a link to the issue.
                html.append("<td class=\"").append(column.getId()).append("\">").append(escape(value(issue, column.getId()))).append("</td>");
            }
            if (layout.isShowActionColumn()) {
                // Left empty here, where Jira's table puts each issue's actions menu.
                html.append("<td class=\"actions\"></td>");
            }
            html.append("</tr>");
        }
        html.append("</tbody></table>");
        if (layout.isShowExteriorTable()) {
            html.append("</td></tr></table>");
        }
        html.append("</issuetable-web-component>");
        try {
            writer.write(html.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** With sorting on, sortable headers; the columns the search sorts by say which way. */
    private static String sortClass(IssueTableLayoutBean layout, ColumnLayoutItem column) {
        if (!layout.isSortingEnabled()) {
            return "";
        }
        for (String sort : layout.getSearchSorts()) {
            String[] parts = sort.split(" ");
            String field = parts[0].equals("key") || parts[0].equals("issue") ? "issuekey" : parts[0].equals("type") ? "issuetype" : parts[0];
            if (field.equals(column.getId())) {
                return " class=\"sortable active " + parts[1].toLowerCase(Locale.ENGLISH) + "\"";
            }
        }
        return " class=\"sortable\"";
    }

    private static String value(Issue issue, String field) {
        Object value;
        switch (field) {
            case "resolutiondate":
                value = issue.getResolutionDate();
                break;
            case "duedate":
                value = issue.getDueDate();
                break;
            default:
                value = Jql.value(issue, field);
        }
        if (value instanceof Date) {
            // One fixed pattern here; Jira formats dates in the user's chosen date format.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) value);
        }
        if (value instanceof ApplicationUser) {
            return ((ApplicationUser) value).getDisplayName();
        }
        if (value instanceof Project) {
            return ((Project) value).getName();
        }
        return value == null ? "" : value.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
