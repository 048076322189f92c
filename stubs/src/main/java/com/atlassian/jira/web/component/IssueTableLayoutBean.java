// Stand-in of Jira's issue table layout: the columns, the search's sorts and the display switches of an issue table.
package com.atlassian.jira.web.component;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;

import java.util.List;

public class IssueTableLayoutBean {
    private final List<ColumnLayoutItem> columns;
    /**
     * Plain "field ASC|DESC" strings here, where Jira's bean keeps SearchSort objects.
     */
    private final List<String> searchSorts;
    private boolean displayHeader = true;
    private boolean displayHeaderPager = true;
    private boolean showExteriorTable = true;
    private boolean showActionColumn = true;
    private boolean sortingEnabled = true;
    private String tableCssClass = "grid issuetable";

    /** searchSorts: the sorts of the search's ORDER BY clause, as "field ASC|DESC". */
    public IssueTableLayoutBean(List<ColumnLayoutItem> columns, List<String> searchSorts) {
        this.columns = columns;
        this.searchSorts = searchSorts;
    }

    public List<ColumnLayoutItem> getColumns() {
        return columns;
    }

    public List<String> getSearchSorts() {
        return searchSorts;
    }

    public boolean isDisplayHeader() {
        return displayHeader;
    }

    public void setDisplayHeader(boolean displayHeader) {
        this.displayHeader = displayHeader;
    }

    public boolean isDisplayHeaderPager() {
        return displayHeaderPager;
    }

    public void setDisplayHeaderPager(boolean displayHeaderPager) {
        this.displayHeaderPager = displayHeaderPager;
    }

    public boolean isShowExteriorTable() {
        return showExteriorTable;
    }

    public void setShowExteriorTable(boolean showExteriorTable) {
        this.showExteriorTable = showExteriorTable;
    }

    public boolean isShowActionColumn() {
        return showActionColumn;
    }

    public void setShowActionColumn(boolean showActionColumn) {
        this.showActionColumn = showActionColumn;
    }

    public boolean isSortingEnabled() {
        return sortingEnabled;
    }

    public void setSortingEnabled(boolean sortingEnabled) {
        this.sortingEnabled = sortingEnabled;
    }

    public String getTableCssClass() {
        return tableCssClass;
    }

    public void setTableCssClass(String tableCssClass) {
        this.tableCssClass = tableCssClass;
    }
}
