/*
 * Builds an HTML cross-table of a saved filter's issues. `getFilterIssues` runs the filter's query
 * as the current user without paging. `render` counts each issue under its y value as the row and
 * its x value as the column, using StatisticType, then `sortRows` orders the rows. `cellText`
 * escapes and hyphenates every label. Counts are keyed by the displayed text, so two field values
 * with the same text share one row or column. An empty result gives a plain message string instead
 * of a table.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool.gadget;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.search.ReaderCache;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;
import com.galbevel.jira.plugin.pdfview.renderer.support.HtmlToFoPreprocessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Renders the two-dimensional filter statistics gadget as an HTML table: the issues of a saved filter
 * counted by one statistic type in the rows (y) and another in the columns (x).
 */
public class TwoDimensionalFilterStatsRenderer {
	private static final String NO_MATCHING_ISSUES_FOUND_WARNING_MESSAGE = "No matching issues found.";
	private static final String TOTAL = "Total";

	private final CustomFieldManager customFieldManager;
	private final FieldManager fieldManager;
	private final FieldVisibilityManager fieldVisibilityManager;
	private final JiraAuthenticationContext jiraAuthenticationContext;
	private final JiraCompatibilityHelper jiraCompatibilityHelper;
	private final ReaderCache readerCache;
	private final SearchProvider searchProvider;

	public TwoDimensionalFilterStatsRenderer(CustomFieldManager customFieldManager, FieldManager fieldManager, FieldVisibilityManager fieldVisibilityManager, JiraAuthenticationContext jiraAuthenticationContext, JiraCompatibilityHelper jiraCompatibilityHelper, ReaderCache readerCache, SearchProvider searchProvider) {
		this.customFieldManager = customFieldManager;
		this.fieldManager = fieldManager;
		this.fieldVisibilityManager = fieldVisibilityManager;
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.jiraCompatibilityHelper = jiraCompatibilityHelper;
		this.readerCache = readerCache;
		this.searchProvider = searchProvider;
	}

	/**
	 * Counts the issues of the filter, searched as the current user. Rows are sorted by name ("natural")
	 * or by their total ("total"), ascending unless sortDirection is "desc", and cut to numberToShow; the
	 * columns are in name order. The totals row and column count every issue, also those of rows cut off.
	 */
	public String render(String filterId, String xStatType, String yStatType, String sortBy, String sortDirection, boolean showTotals, int numberToShow) {
		// Both statistic names are resolved before the search, so an unknown name fails with
		// IllegalArgumentException without running the filter.
		final StatisticType xType = StatisticType.byName(xStatType);
		final StatisticType yType = StatisticType.byName(yStatType);
		final List<Issue> issues = getFilterIssues(filterId);

		if (issues.isEmpty()) {
			return NO_MATCHING_ISSUES_FOUND_WARNING_MESSAGE;
		}

		// `counts` maps a row value to a map from column value to count. rowTotals and
		// columnTotals receive the same increments, so each row total equals the sum of its cells
		// and all row totals add up to issues.size().
		final Map<String, Map<String, Integer>> counts = new HashMap<String, Map<String, Integer>>();
		final Map<String, Integer> rowTotals = new HashMap<String, Integer>();
		final Map<String, Integer> columnTotals = new HashMap<String, Integer>();
		// Columns sort ignoring case, with natural order breaking ties. This keeps "Done" and
		// "done" as two columns instead of one TreeSet entry.
		final TreeSet<String> columns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));

		for (Issue issue : issues) {
			final String x = xType.getValue(issue);
			final String y = yType.getValue(issue);
			if (!counts.containsKey(y)) {
				counts.put(y, new HashMap<String, Integer>());
			}
			// merge stores 1 for a new key and otherwise adds 1. For example, three issues with y
			// "Open" and x "Bob" leave counts at Open → Bob → 3.
			counts.get(y).merge(x, 1, Integer::sum);
			rowTotals.merge(y, 1, Integer::sum);
			columnTotals.merge(x, 1, Integer::sum);
			columns.add(x);
		}

		final List<String> rows = sortRows(rowTotals, sortBy, sortDirection);
		// A negative numberToShow shows no rows, and one larger than the row count shows them all.
		// For example, with 5 sorted rows and numberToShow 3 only the first 3 are printed, but the
		// totals row still counts the issues of the other 2.
		final List<String> shownRows = rows.subList(0, Math.min(Math.max(numberToShow, 0), rows.size()));

		final StringBuilder table = new StringBuilder();
		table.append("<table>");

		table.append("<thead>").append("<tr>").append("<th>").append(cellText(yType.getLabel() + " / " + xType.getLabel())).append("</th>");
		for (String column : columns) {
			table.append("<th>").append(cellText(column)).append("</th>");
		}
		if (showTotals) {
			table.append("<th>").append(TOTAL).append("</th>");
		}
		table.append("</tr>").append("</thead>");

		table.append("<tbody>");
		for (String row : shownRows) {
			table.append("<tr>").append("<th>").append(cellText(row)).append("</th>");
			for (String column : columns) {
				// counts.get(row) is never null, because every row key came from rowTotals and was
				// filled together with counts. A missing column entry means no issue had that
				// pair, and it is printed as 0.
				final Integer count = counts.get(row).get(column);
				table.append("<td>").append(count != null ? count : 0).append("</td>");
			}
			if (showTotals) {
				table.append("<td>").append(rowTotals.get(row)).append("</td>");
			}
			table.append("</tr>");
		}
		if (showTotals) {
			table.append("<tr>").append("<th>").append(TOTAL).append("</th>");
			for (String column : columns) {
				table.append("<td>").append(columnTotals.get(column)).append("</td>");
			}
			// The grand total is the issue count, which equals the sum of every row total,
			// including rows that were cut off.
			table.append("<td>").append(issues.size()).append("</td>");
			table.append("</tr>");
		}
		table.append("</tbody>");

		table.append("</table>");
		return table.toString();
	}

	/**
	 * The issues of the saved filter as the current user sees them. An unknown filter, or one the user
	 * may not see, fails with IllegalArgumentException.
	 */
	private List<Issue> getFilterIssues(String filterId) {
		final ApplicationUser user = jiraAuthenticationContext.getUser();
		final SearchRequestService searchRequestService = ComponentAccessor.getComponent(SearchRequestService.class);
		final SearchRequest filter = searchRequestService.getFilter(new JiraServiceContextImpl(user), Long.parseLong(filterId));
		if (filter == null) {
			throw new IllegalArgumentException(String.format("Filter <%s> not found", filterId));
		}
		// PagerFilter.getUnlimitedFilter asks for all matching issues at once, so the counts cover
		// the whole filter.
		return jiraCompatibilityHelper.getIssues(jiraCompatibilityHelper.search(user, filter.getQuery(), PagerFilter.getUnlimitedFilter()));
	}

	private static List<String> sortRows(final Map<String, Integer> rowTotals, String sortBy, String sortDirection) {
		// Any sortDirection other than "desc" (case ignored), null included, sorts ascending. Any
		// sortBy other than "total", null included, sorts by name.
		final boolean descending = "desc".equalsIgnoreCase(sortDirection);
		final Comparator<String> byName = String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.<String>naturalOrder());
		final Comparator<String> comparator;
		if ("total".equalsIgnoreCase(sortBy)) {
			// Rows with the same total stay in name order either way.
			final Comparator<String> byTotal = Comparator.comparing((String row) -> rowTotals.get(row));
			// For example, totals Open 5, Done 2 and Closed 2 give Closed, Done, Open ascending
			// and Open, Closed, Done descending, since the tied rows stay in name order.
			comparator = (descending ? byTotal.reversed() : byTotal).thenComparing(byName);
		} else {
			comparator = descending ? byName.reversed() : byName;
		}
		final List<String> rows = new ArrayList<String>(rowTotals.keySet());
		rows.sort(comparator);
		return rows;
	}

	private static String cellText(String text) {
		// The ampersand is replaced first so the entities added for < and > are not escaped twice.
		// For example, "R&D <x>" becomes "R&amp;D &lt;x&gt;" before it is hyphenated.
		return HtmlToFoPreprocessor.hyphenate(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}

	/**
	 * The statistic types, by the names the gadget stores ("statuses", "assignees" ...).
	 */
	private enum StatisticType {
		STATUS("Status", "statuses"),
		ASSIGNEE("Assignee", "assignees"),
		REPORTER("Reporter", "reporter"),
		PRIORITY("Priority", "priorities"),
		ISSUE_TYPE("Issue Type", "issuetype"),
		PROJECT("Project", "project"),
		RESOLUTION("Resolution", "resolution");

		private final String label;
		private final String name;

		StatisticType(String label, String name) {
			this.label = label;
			this.name = name;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Unknown or null names fail with IllegalArgumentException.
		 */
		public static StatisticType byName(String name) {
			for (StatisticType type : values()) {
				// equalsIgnoreCase gives false for null, so a null name falls through to the
				// exception. Matching ignores case, so "Statuses" gives STATUS.
				if (type.name.equalsIgnoreCase(name)) {
					return type;
				}
			}
			throw new IllegalArgumentException(String.format("Unknown statistic type <%s>", name));
		}

		/**
		 * The issue's value as shown in the table; an empty field has Jira's word for it.
		 */
		public String getValue(Issue issue) {
			// ASSIGNEE, REPORTER, PRIORITY and RESOLUTION put a fixed word in place of a null
			// field, while STATUS, ISSUE_TYPE and PROJECT use the value as returned. The default
			// branch serves RESOLUTION, the only constant not listed.
			switch (this) {
				case STATUS:
					return issue.getStatus();
				case ASSIGNEE:
					return issue.getAssignee() != null ? issue.getAssignee().getDisplayName() : "Unassigned";
				case REPORTER:
					return issue.getReporter() != null ? issue.getReporter().getDisplayName() : "Anonymous";
				case PRIORITY:
					return issue.getPriority() != null ? issue.getPriority() : "None";
				case ISSUE_TYPE:
					return issue.getIssueType();
				case PROJECT:
					return issue.getProjectObject().getName();
				default:
					return issue.getResolution() != null ? issue.getResolution() : "Unresolved";
			}
		}
	}
}
