// Stand-in of Jira's chart factory: computes the dashboard charts from the host's issues and draws them with JFreeChart into <jira home>/caches/charts.
package com.atlassian.jira.charts;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.bean.PagerFilter;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jirahost.JiraData;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

/**
 * Every chart is drawn as a PNG file whose name is the chart's location; the data behind it is the chart's
 * "completeDataset" parameter: a TimeSeriesCollection with one value per period for every series (the
 * periods of the last "days" days), or for the pie chart a DefaultCategoryDataset of the issue count and
 * its percentage (rows) by category (columns).
 */
public class ChartFactory {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final SearchProvider searchProvider = new SearchProvider();

    /** The user a chart is made for, the search it charts and the size of the image. */
    public static class ChartContext {
        private final ApplicationUser remoteUser;
        private final SearchRequest searchRequest;
        private final int width;
        private final int height;

        public ChartContext(ApplicationUser remoteUser, SearchRequest searchRequest, int width, int height) {
            this.remoteUser = remoteUser;
            this.searchRequest = searchRequest;
            this.width = width;
            this.height = height;
        }
    }

    /** The length of one period of a chart, by the names the gadgets store. */
    public enum PeriodName {
        hourly(Hour.class), daily(Day.class), weekly(Week.class), monthly(Month.class), quarterly(Quarter.class), yearly(Year.class);

        private final Class<? extends RegularTimePeriod> periodClass;

        PeriodName(Class<? extends RegularTimePeriod> periodClass) {
            this.periodClass = periodClass;
        }
    }

    /** Which versions a created-vs-resolved chart marks; the host's projects have no versions, so none is marked. */
    public enum VersionLabel {
        all, major, none
    }

    /** The average age, in days, of the issues unresolved at the end of each period (now for the current one). */
    public Chart generateAverageAgeChart(ChartContext context, int days, PeriodName periodName) {
        List<Issue> issues = search(context);
        List<RegularTimePeriod> periods = periods(days, periodName);
        TimeSeries series = new TimeSeries("Average age (days)");
        long now = System.currentTimeMillis();
        for (RegularTimePeriod period : periods) {
            // The current period is measured up to now.
            long end = Math.min(period.getEnd().getTime(), now);
            long ageSum = 0;
            int count = 0;
            for (Issue issue : issues) {
                Date resolved = issue.getResolutionDate();
                if (issue.getCreated().getTime() <= end && (resolved == null || resolved.getTime() > end)) {
                    ageSum += end - issue.getCreated().getTime();
                    count++;
                }
            }
            series.add(period, count == 0 ? 0.0 : (double) ageSum / count / DAY_MILLIS);
        }
        return timeSeriesChart("averageage", context, collection(series), false);
    }

    /** The number and share of the issues in each category of the statistic type, largest first. */
    public Chart generatePieChart(ChartContext context, String statisticType) {
        Map<String, Integer> counts = new HashMap<>();
        List<Issue> issues = search(context);
        for (Issue issue : issues) {
            counts.merge(category(issue, statisticType), 1, Integer::sum);
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        DefaultPieDataset pie = new DefaultPieDataset();
        for (Map.Entry<String, Integer> entry : entries) {
            dataset.addValue(entry.getValue(), "Issues", entry.getKey());
            dataset.addValue(100.0 * entry.getValue() / issues.size(), "%", entry.getKey());
            pie.setValue(entry.getKey(), entry.getValue());
        }
        JFreeChart chart = org.jfree.chart.ChartFactory.createPieChart(null, pie, true, false, false);
        return draw("piechart", context, chart, dataset);
    }

    /**
     * The issues created and resolved in each period, counted from the first period on when cumulative, and
     * with the created less the resolved so far when showUnresolvedTrend.
     */
    public Chart generateCreatedVsResolvedChart(ChartContext context, int days, PeriodName periodName, VersionLabel versionLabel,
                                                boolean cumulative, boolean showUnresolvedTrend) {
        List<Issue> issues = search(context);
        List<RegularTimePeriod> periods = periods(days, periodName);
        double[] created = count(issues, "created", periods, cumulative);
        double[] resolved = count(issues, "resolutiondate", periods, cumulative);
        TimeSeriesCollection dataset = collection(series("Created", periods, created), series("Resolved", periods, resolved));
        if (showUnresolvedTrend) {
            double[] createdSoFar = count(issues, "created", periods, true);
            double[] resolvedSoFar = count(issues, "resolutiondate", periods, true);
            double[] trend = new double[periods.size()];
            for (int i = 0; i < trend.length; i++) {
                trend[i] = createdSoFar[i] - resolvedSoFar[i];
            }
            dataset.addSeries(series("Unresolved trend", periods, trend));
        }
        return timeSeriesChart("createdvsresolved", context, dataset, false);
    }

    /** The issues whose date field (created, updated, resolutiondate, duedate) falls in each period. */
    public Chart generateTimeSinceChart(ChartContext context, int days, PeriodName periodName, boolean cumulative, String dateField) {
        List<RegularTimePeriod> periods = periods(days, periodName);
        double[] counts = count(search(context), dateField, periods, cumulative);
        return timeSeriesChart("timesince", context, collection(series(dateField, periods, counts)), true);
    }

    /** The issues created in each period, split into those resolved by now and those not. */
    public Chart generateRecentlyCreated(ChartContext context, int days, PeriodName periodName) {
        List<Issue> resolved = new ArrayList<>();
        List<Issue> unresolved = new ArrayList<>();
        for (Issue issue : search(context)) {
            (issue.getResolutionDate() != null ? resolved : unresolved).add(issue);
        }
        List<RegularTimePeriod> periods = periods(days, periodName);
        TimeSeriesCollection dataset = collection(series("Unresolved", periods, count(unresolved, "created", periods, false)),
                series("Resolved", periods, count(resolved, "created", periods, false)));
        return timeSeriesChart("recentlycreated", context, dataset, true);
    }

    /**
     * For the issues whose date field falls in each period, the average time from their creation to that
     * date, in units of timeUnitMillis; the series is named by the i18n text of labelKey.
     */
    public Chart generateDateRangeTimeChart(ChartContext context, int days, PeriodName periodName, long timeUnitMillis,
                                           String labelKey, String dateField) {
        List<Issue> issues = search(context);
        List<RegularTimePeriod> periods = periods(days, periodName);
        double[] sums = new double[periods.size()];
        int[] counts = new int[periods.size()];
        for (Issue issue : issues) {
            Date date = date(issue, dateField);
            int index = date != null ? index(periods, date) : -1;
            if (index >= 0) {
                sums[index] += (double) (date.getTime() - issue.getCreated().getTime()) / timeUnitMillis;
                counts[index]++;
            }
        }
        for (int i = 0; i < sums.length; i++) {
            sums[i] = counts[i] == 0 ? 0 : sums[i] / counts[i];
        }
        String label = new I18nHelper().getText(labelKey);
        return timeSeriesChart("daterangetime", context, collection(series(label, periods, sums)), false);
    }

    private List<Issue> search(ChartContext context) {
        try {
            return searchProvider.search(context.searchRequest.getQuery(), context.remoteUser, PagerFilter.getUnlimitedFilter()).getIssues();
        } catch (SearchException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The periods from the one holding the moment "days" days ago to the current one. */
    private static List<RegularTimePeriod> periods(int days, PeriodName periodName) {
        Date now = new Date();
        List<RegularTimePeriod> periods = new ArrayList<>();
        RegularTimePeriod period = RegularTimePeriod.createInstance(periodName.periodClass,
                new Date(now.getTime() - days * DAY_MILLIS), TimeZone.getDefault());
        while (!period.getStart().after(now)) {
            periods.add(period);
            period = period.next();
        }
        return periods;
    }

    private static int index(List<RegularTimePeriod> periods, Date date) {
        for (int i = 0; i < periods.size(); i++) {
            if (!date.before(periods.get(i).getStart()) && !date.after(periods.get(i).getEnd())) {
                return i;
            }
        }
        return -1;
    }

    private static double[] count(List<Issue> issues, String dateField, List<RegularTimePeriod> periods, boolean cumulative) {
        double[] counts = new double[periods.size()];
        for (Issue issue : issues) {
            Date date = date(issue, dateField);
            int index = date != null ? index(periods, date) : -1;
            if (index >= 0) {
                counts[index]++;
            }
        }
        for (int i = 1; cumulative && i < counts.length; i++) {
            counts[i] += counts[i - 1];
        }
        return counts;
    }

    private static Date date(Issue issue, String dateField) {
        switch (dateField.toLowerCase(Locale.ENGLISH)) {
            case "created":
                return issue.getCreated();
            case "updated":
                return issue.getUpdated();
            case "resolutiondate":
            case "resolved":
                return issue.getResolutionDate();
            case "duedate":
            case "due":
                return issue.getDueDate();
            default:
                throw new IllegalArgumentException("Unknown date field <" + dateField + ">");
        }
    }

    /** The category of an issue by the pie and 2D gadgets' statistic type names. */
    private static String category(Issue issue, String statisticType) {
        switch (statisticType.toLowerCase(Locale.ENGLISH)) {
            case "statuses":
            case "status":
                return issue.getStatus();
            case "assignees":
            case "assignee":
                return issue.getAssignee() != null ? issue.getAssignee().getDisplayName() : "Unassigned";
            case "reporter":
            case "reporters":
                return issue.getReporter() != null ? issue.getReporter().getDisplayName() : "Anonymous";
            case "priorities":
            case "priority":
                return issue.getPriority() != null ? issue.getPriority() : "None";
            case "issuetype":
            case "type":
            case "types":
                return issue.getIssueType();
            case "project":
            case "projects":
                return issue.getProjectObject().getName();
            case "resolution":
            case "resolutions":
                return issue.getResolution() != null ? issue.getResolution() : "Unresolved";
            default:
                throw new IllegalArgumentException("Unknown statistic type <" + statisticType + ">");
        }
    }

    private static TimeSeries series(String key, List<RegularTimePeriod> periods, double[] values) {
        TimeSeries series = new TimeSeries(key);
        for (int i = 0; i < values.length; i++) {
            series.add(periods.get(i), values[i]);
        }
        return series;
    }

    private static TimeSeriesCollection collection(TimeSeries... series) {
        TimeSeriesCollection collection = new TimeSeriesCollection();
        for (TimeSeries one : series) {
            collection.addSeries(one);
        }
        return collection;
    }

    private static Chart timeSeriesChart(String name, ChartContext context, TimeSeriesCollection dataset, boolean bars) {
        JFreeChart chart = bars
                ? org.jfree.chart.ChartFactory.createXYBarChart(null, "Period", true, "Issues", dataset, PlotOrientation.VERTICAL, true, false, false)
                : org.jfree.chart.ChartFactory.createTimeSeriesChart(null, "Period", "Issues", dataset, true, false, false);
        return draw(name, context, chart, dataset);
    }

    private static Chart draw(String name, ChartContext context, JFreeChart chart, Object dataset) {
        String location = name + "-" + UUID.randomUUID() + ".png";
        File directory = new File(new File(JiraData.get().home, "caches"), "charts");
        directory.mkdirs();
        try {
            ChartUtilities.saveChartAsPNG(new File(directory, location), chart, context.width, context.height);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("completeDataset", dataset);
        return new Chart(location, parameters);
    }
}
