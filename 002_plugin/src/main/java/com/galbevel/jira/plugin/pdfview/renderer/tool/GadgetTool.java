/*
 * Turns gadgets on Jira dashboards into static output for export: a PNG chart as a base64 data
 * URI, or HTML built from a chart's dataset, an issue search, a two-dimensional statistics table
 * or a text gadget's stored HTML. The entry points that take only a gadget id first find the
 * owning dashboard by scanning every dashboard the current user can view. They then re-read that
 * dashboard's gadget states from DashboardService. A gadget's type comes from its spec URI file
 * name, and its project or filter reference from its user preferences; ChartUtils or
 * JqlQueryBuilder turns that reference into a query. Jira methods whose user parameter type varies
 * are called by reflection, using the user class and user object supplied by
 * JiraCompatibilityHelper.
 */
package com.galbevel.jira.plugin.pdfview.renderer.tool;

import com.atlassian.core.util.DateUtils;
import com.atlassian.gadgets.GadgetState;
import com.atlassian.gadgets.dashboard.DashboardId;
import com.atlassian.gadgets.dashboard.DashboardService;
import com.atlassian.gadgets.dashboard.DashboardState;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.charts.Chart;
import com.atlassian.jira.charts.ChartFactory;
import com.atlassian.jira.charts.ChartFactory.ChartContext;
import com.atlassian.jira.charts.ChartFactory.PeriodName;
import com.atlassian.jira.charts.ChartFactory.VersionLabel;
import com.atlassian.jira.charts.util.ChartUtils;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.search.ReaderCache;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.collect.EnclosedIterable;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.component.IssueTableLayoutBean;
import com.atlassian.jira.web.component.IssueTableWebComponent;
import com.atlassian.jira.web.component.TableLayoutUtils;
import com.atlassian.query.Query;
import com.atlassian.query.order.OrderBy;
import com.atlassian.sal.api.ApplicationProperties;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;
import com.galbevel.jira.plugin.pdfview.renderer.support.HtmlToFoPreprocessor;
import com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.ChartDataTableAdapterFactory;
import com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.ChartDataTableAdapterFactory.ChartDataTableAdapter;
import com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.DashboardInfo;
import com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetInfo;
import com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType;
import com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.TwoDimensionalFilterStatsRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.ReflectionUtils;

import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.AVERAGE_AGE;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.CREATED_VS_RESOLVED;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.FILTER_RESULTS;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.PIECHART;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.RECENTLY_CREATED;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.RESOLUTION_TIME;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.TEXT;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.TIME_SINCE;
import static com.galbevel.jira.plugin.pdfview.renderer.tool.gadget.GadgetType.TWO_DIMENSIONAL_STATS;
import static java.lang.Math.min;
import static java.util.Arrays.asList;
import static org.apache.commons.collections.CollectionUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.defaultIfEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.substringAfter;
import static org.apache.commons.lang3.StringUtils.substringBefore;

/**
 * Support class for converting Jira gadgets to their static, renderable representations.
 * Supports only gadgets that appear on pages of type DASHBOARD.
 */
public class GadgetTool
{
    /**
     * Used only to report a bundled placeholder image that could not be read.
     */
    private static Logger log = Logger.getLogger(GadgetTool.class);

    /**
     * Size used when a chart is generated only to read its dataset for HTML content, so it never
     * reaches the output as an image.
     */
    private static final int DEFAULT_CHART_WIDTH = 800;
    private static final int DEFAULT_CHART_HEIGHT = 600;
    private static final String DATA_URI_PREFIX = "data:image/png;base64,";
    /**
     * The %s placeholder is filled with the gadget id.
     */
    private static final String GADGET_NOT_CONFIGURED_ERROR_MESSAGE = "Gadget <%s> is not configured yet.";
    /**
     * This and the two messages below are returned as plain text in place of HTML content.
     */
    private static final String GADGET_CONFIGURATION_PROBLEM_ERROR_MESSAGE = "There are problems with the current configuration for this gadget. Fix them in the dashboard, then re-try the export.";
    private static final String NO_DATA_AVAILABLE_WARNING_MESSAGE = "No data available.";
    private static final String NO_MATCHING_ISSUES_FOUND_WARNING_MESSAGE = "No matching issues found.";

    // Wrapping tag emitted around the issue table by IssueTableWebComponent.
    private static final String ISSUETABLE_WEB_COMPONENT_TAGNAME = "issuetable-web-component";
    /**
     * removeWrappingCode keeps only what lies between these two tags.
     */
    private static final String ISSUETABLE_WEB_COMPONENT_OPENING_TAG = "<" + ISSUETABLE_WEB_COMPONENT_TAGNAME + ">";
    private static final String ISSUETABLE_WEB_COMPONENT_CLOSING_TAG = "</" + ISSUETABLE_WEB_COMPONENT_TAGNAME + ">";

    /**
     * Membership decides the image flag in GadgetInfo and sends getContentHtml down the
     * chart-dataset branch. Each member has a case in the chart switch in generateChart.
     */
    private static Set<GadgetType> SUPPORTS_CHART = new HashSet<>();    // gadget types that can be rendered as a chart image.
    /**
     * A superset of SUPPORTS_CHART. The three extra types are rendered by their own branches in
     * getContentHtml.
     */
    private static Set<GadgetType> SUPPORTS_CONTENT;                    // gadget types that can be rendered as HTML content.

    static
    {
        SUPPORTS_CHART.addAll(asList(
                AVERAGE_AGE, PIECHART, CREATED_VS_RESOLVED, TIME_SINCE, RECENTLY_CREATED, RESOLUTION_TIME
        ));

        SUPPORTS_CONTENT = new HashSet<>();
        SUPPORTS_CONTENT.addAll(asList(
                AVERAGE_AGE, PIECHART, CREATED_VS_RESOLVED, TIME_SINCE, RECENTLY_CREATED, RESOLUTION_TIME,
                FILTER_RESULTS, TWO_DIMENSIONAL_STATS, TEXT
        ));
    }

    /**
     * Injected services, held for the lifetime of the tool. The per-call methods below keep no
     * other state.
     */
    private final CustomFieldManager customFieldManager;
    private final DashboardService dashboardService;
    private final FieldManager fieldManager;
    private final FieldVisibilityManager fieldVisibilityManager;
    private final PortalPageManager portalPageManager;
    private final SearchService searchService;
    private final ApplicationProperties applicationProperties;
    private final ChartFactory chartFactory;
    private final ChartUtils chartUtils;
    private final I18nHelper i18nHelper;
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ReaderCache readerCache;
    private final SearchProvider searchProvider;
    private final TableLayoutUtils tableLayoutUtils;
    /**
     * Supplies the user class and converts an ApplicationUser into an instance of it, for the
     * reflective calls whose user parameter type varies.
     */
    private final JiraCompatibilityHelper jiraCompatibilityHelper;

    public GadgetTool(CustomFieldManager customFieldManager,
                      DashboardService dashboardService,
                      FieldManager fieldManager,
                      FieldVisibilityManager fieldVisibilityManager,
                      PortalPageManager portalPageManager,
                      SearchService searchService,
                      ApplicationProperties applicationProperties,
                      ChartFactory chartFactory,
                      ChartUtils chartUtils,
                      I18nHelper i18nHelper,
                      JiraAuthenticationContext jiraAuthenticationContext,
                      ReaderCache readerCache,
                      SearchProvider searchProvider,
                      TableLayoutUtils tableLayoutUtils,
                      JiraCompatibilityHelper jiraCompatibilityHelper)
    {
        this.customFieldManager = customFieldManager;
        this.dashboardService = dashboardService;
        this.fieldManager = fieldManager;
        this.fieldVisibilityManager = fieldVisibilityManager;
        this.portalPageManager = portalPageManager;
        this.searchService = searchService;
        this.applicationProperties = applicationProperties;
        this.chartFactory = chartFactory;
        this.chartUtils = chartUtils;
        this.i18nHelper = i18nHelper;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.readerCache = readerCache;
        this.searchProvider = searchProvider;
        this.tableLayoutUtils = tableLayoutUtils;
        this.jiraCompatibilityHelper = jiraCompatibilityHelper;
    }

    /**
     * Returns ids of all dashboards the logged-in user can view.
     */
    public Set<String> getDashboardIds()
    {
        // getAll yields every portal page, so visibility is filtered below for each page.
        final EnclosedIterable<PortalPage> allPages = portalPageManager.getAll();
        // A HashSet, so the order in which findDashboardIdByGadget visits dashboards is not fixed.
        final Set<String> result = new HashSet<>();

        allPages.foreach(new Consumer<PortalPage>()
        {
            @Override
            public void consume(@Nonnull final PortalPage portalPage)
            {
                // A page counts as visible only when looking it up again as the current user
                // returns a page.
                final boolean userHasPermission = portalPageManager.getPortalPage(jiraAuthenticationContext.getUser(), portalPage.getId()) != null;
                if (userHasPermission)
                {
                    // Ids are kept as strings because DashboardId.valueOf is given strings later.
                    result.add(portalPage.getId().toString());
                }
            }
        });

        return result;
    }

    /**
     * Linear search that loads the gadget states of each visible dashboard in turn and returns the
     * first dashboard holding the id, or null when none does. The cost grows with the number of
     * dashboards and is paid on every gadget-id entry point.
     */
    private String findDashboardIdByGadget(String gadgetId)
    {
        final Set<String> dashboardIds = getDashboardIds();
        for (String dashboardId : dashboardIds)
        {
            final Set<String> gadgetIds = getGadgetIdsByDashboard(dashboardId);
            if (gadgetIds.contains(gadgetId))
            {
                return dashboardId;
            }
        }
        return null;
    }

    /**
     * Fetches information for dashboard with specified id.
     */
    public DashboardInfo getDashboardInfo(final String dashboardId)
    {
        final ApplicationUser loggedInUser = jiraAuthenticationContext.getUser();
        // An anonymous user is passed to DashboardService as an empty user name.
        final String userName = (loggedInUser != null) ? loggedInUser.getName() : "";
        final DashboardState dashboardState = dashboardService.get(DashboardId.valueOf(dashboardId), userName);
        return new DashboardInfo(dashboardState);
    }

    public Set<String> getGadgetIdsByDashboard(final String dashboardId)
    {
        final List<Map<String, GadgetState>> states = getGadgetStatesByDashboard(dashboardId);
        // LinkedHashSet keeps ids in column order, then in their order within each column, and
        // collapses any repeated id.
        final Set<String> gadgetIds = new LinkedHashSet<>();

        for (Map<String, GadgetState> column : states)
        {
            gadgetIds.addAll(column.keySet());
        }

        return gadgetIds;
    }

    public GadgetInfo getGadgetInfo(final String gadgetId)
    {
        // Resolves the dashboard and state here, and isGadgetSupported repeats the same lookup on
        // its own.
        final String dashboardId = findDashboardIdByGadget(gadgetId);
        final GadgetState gadgetState = getGadgetState(dashboardId, gadgetId);
        if (isGadgetSupported(gadgetId))
        {
            final GadgetType type = getGadgetType(gadgetState);
            final String title = getTitle(gadgetState);
            // The title is localised through i18nHelper. The image and content flags come from the
            // two static type sets.
            return GadgetInfo.newSupported(gadgetState, title, SUPPORTS_CHART.contains(type), SUPPORTS_CONTENT.contains(type));
        }
        else // has no implemented GadgetType
        {
            // Reached when the spec URI yields no GadgetType, for example a URI not ending in
            // "-gadget.xml".
            return GadgetInfo.newUnsupported(gadgetState);
        }
    }

    private boolean isGadgetSupported(final String gadgetId)
    {
        // Supported means getGadgetType found a type for the gadget's spec URI.
        final String dashboardId = findDashboardIdByGadget(gadgetId);
        final GadgetState gadgetState = getGadgetState(dashboardId, gadgetId);
        return getGadgetType(gadgetState) != null;
    }

    /**
     * Returns Data URI string with image data of specified size. Throws IllegalArgumentException if gadget doesn't have chart.
     */
    public String getImageUrl(final String gadgetId, final int width, final int height)
    {
        // The support check comes first, so a gadget without chart support throws even when it is
        // unconfigured. The unconfigured check comes before the reference check, because an
        // unconfigured gadget may have no reference to resolve.
        final GadgetInfo gadgetInfo = getGadgetInfo(gadgetId);

        if (!gadgetInfo.hasImage())
        {
            throw new IllegalArgumentException(String.format("Gadget <%s> does not support images (type: %s)", gadgetId, gadgetInfo.getSpecUri()));
        }

        if (isGadgetNotConfigured(gadgetInfo.getGadgetState()))
        {
            // The placeholder is read from the classpath next to this class. An empty string comes
            // back if it cannot be read.
            return getImageResourceUrl("gadget-not-configured.png");
        }

        if (hasGadgetInvalidConfiguration(gadgetInfo.getGadgetState()))
        {
            return getImageResourceUrl("gadget-invalid-configuration.png");
        }

        // ChartFactory writes the image into Jira's chart cache, and getChartImageAsBase64 reads
        // it back from there.
        final Chart chart = generateChart(gadgetInfo.getGadgetState(), width, height);
        return getChartImageAsBase64(chart);
    }

    public String getContentHtml(final String gadgetId)
    {
        // The checks run in the same order as in getImageUrl, but configuration problems are
        // reported as text messages rather than images.
        final GadgetInfo gadgetInfo = getGadgetInfo(gadgetId);

        if (!gadgetInfo.hasContent())
        {
            throw new IllegalArgumentException(String.format("Gadget <%s> does not support HTML content (type: %s)", gadgetId, gadgetInfo.getSpecUri()));
        }

        if (isGadgetNotConfigured(gadgetInfo.getGadgetState()))
        {
            return String.format(GADGET_NOT_CONFIGURED_ERROR_MESSAGE, gadgetId);
        }

        if (hasGadgetInvalidConfiguration(gadgetInfo.getGadgetState()))
        {
            return GADGET_CONFIGURATION_PROBLEM_ERROR_MESSAGE;
        }

        final GadgetType gadgetType = getGadgetType(gadgetInfo.getGadgetState());

        if (SUPPORTS_CHART.contains(gadgetType))
        {
            // The chart is rendered only for its "completeDataset" parameter, which is adapted
            // into a row and column table. Transposing turns the dataset's columns into the
            // table's rows.
            final Chart chart = generateChart(gadgetInfo.getGadgetState(), DEFAULT_CHART_WIDTH, DEFAULT_CHART_HEIGHT);
            final Object completeDataset = chart.getParameters().get("completeDataset");
            final ChartDataTableAdapter data = ChartDataTableAdapterFactory.of(completeDataset);
            return buildChartHtmlData(gadgetType, data, /* transpose: */ true);
        }
        else if (gadgetType.equals(FILTER_RESULTS))
        {
            try
            {
                return buildIssueTable(gadgetInfo.getGadgetState());
            }
            catch (SearchException ex)
            {
                // Wraps the checked search failure so the public method needs no throws clause.
                throw new IllegalStateException(ex);
            }
        }
        else if (gadgetType.equals(TWO_DIMENSIONAL_STATS))
        {
            return buildTwoDimensionalStats(gadgetInfo.getGadgetState());
        }
        else if (gadgetType.equals(TEXT))
        {
            return buildText(gadgetInfo.getGadgetState());
        }
        else
        {
            throw new IllegalArgumentException(String.format("Unsupported gadget type %s", gadgetType));
        }
    }

    /**
     * Constructs HTML table from the results of the given search (issues/columns)
     * using JIRA API's IssueTableWebComponent to render any relevant JIRA html content.
     */
    private String buildIssueTable(final GadgetState gadgetState) throws SearchException
    {
        final Map<String, String> userPrefs = gadgetState.getUserPrefs();
        final String reference = extractProjectOrFilterReference(gadgetState);
        // Splits on every non-word character. For example, "issuekey|summary|customfield_10000"
        // gives three names, because the underscore is a word character.
        final List<String> columnNames = asList(userPrefs.get("columnNames").split("\\W"));
        // A missing or non-numeric "num" preference throws NumberFormatException.
        final int maxNum = Integer.parseInt(userPrefs.get("num"));
        final Query query = getQueryForReference(reference);
        final ApplicationUser user = jiraAuthenticationContext.getUser();
        // search is found by reflection because the type of its user parameter varies. The
        // unlimited pager fetches every match, and the list is cut afterwards.
        final Object denormalizedUser = jiraCompatibilityHelper.denormalizeUserObject(user);
        final Class<?> userClass = jiraCompatibilityHelper.getUserClass();
        final Method search = ReflectionUtils.findMethod(SearchService.class, "search", userClass, Query.class, PagerFilter.class);
        final SearchResults results = (SearchResults) ReflectionUtils.invokeMethod(search, searchService, userClass.cast(denormalizedUser), query, PagerFilter.getUnlimitedFilter());
        // Takes the first maxNum issues, or fewer when fewer match. For example, 250 matches with
        // num 10 keeps 10, and 4 matches with num 10 keeps 4.
        final List<Issue> issues = results.getIssues().subList(0, min(results.getIssues().size(), maxNum)); // Limited to the configured maximum.

        // Returns early, so columns are only looked up when there is something to show.
        if (isEmpty(issues))
        {
            return NO_MATCHING_ISSUES_FOUND_WARNING_MESSAGE;
        }

        final List<ColumnLayoutItem> columns = getColumnsByNames(columnNames);
        // The layout reuses the sort order of the resolved query.
        final IssueTableLayoutBean layout = createIssueTableLayout(query, columns);
        String html = new IssueTableWebComponent().getHtml(layout, issues, null);

        // The wrapper tag is dropped before preprocessing, so only the table markup goes on to
        // HtmlToFoPreprocessor.
        html = removeWrappingCode(html);

        return HtmlToFoPreprocessor.preprocess(html);
    }

    private String buildTwoDimensionalStats(final GadgetState gadgetState)
    {
        final Map<String, String> userPrefs = gadgetState.getUserPrefs();
        // Keeps the text after the first "-" of the reference, so "filter-10000" becomes "10000".
        final String filterId = getIdFromReference(userPrefs.get("filterId"));
        final String xStatType = userPrefs.get("xstattype");
        final String yStatType = userPrefs.get("ystattype");
        final String sortBy = userPrefs.get("sortBy");
        final String sortDirection = userPrefs.get("sortDirection");
        // Totals are shown when the preference is absent or reads "true" in any letter case. Any
        // other value hides them.
        final boolean showTotals = userPrefs.get("showTotals") == null || Boolean.valueOf(userPrefs.get("showTotals"));
        // A missing or non-numeric "numberToShow" preference throws NumberFormatException.
        final int numberToShow = Integer.parseInt(userPrefs.get("numberToShow"));

        // A new renderer is built for each call from the injected services.
        final TwoDimensionalFilterStatsRenderer renderer = new TwoDimensionalFilterStatsRenderer(customFieldManager, fieldManager, fieldVisibilityManager, jiraAuthenticationContext, jiraCompatibilityHelper, readerCache, searchProvider);

        return renderer.render(filterId, xStatType, yStatType, sortBy, sortDirection, showTotals, numberToShow);
    }

    private String buildText(final GadgetState gadgetState)
    {
        // The stored HTML is returned as is, and is null when the "html" preference is absent.
        return gadgetState.getUserPrefs().get("html");
    }

    private static String removeWrappingCode(final String html)
    {
        // Keeps what lies between the first opening tag and the closing tag after it. Input
        // without the opening tag is returned unchanged.
        return html.contains(ISSUETABLE_WEB_COMPONENT_OPENING_TAG)
                ? StringUtils.substringBetween(html, ISSUETABLE_WEB_COMPONENT_OPENING_TAG, ISSUETABLE_WEB_COMPONENT_CLOSING_TAG)
                : html;
    }

    /**
     * Gets base64-encoded representation of the chart image stored in the charts cache directory.
     */
    private String getChartImageAsBase64(final Chart chart)
    {
        // The file is expected at <home>/caches/charts/<chart location>.
        final String chartsDirectory = applicationProperties.getHomeDirectory() + File.separator + "caches" + File.separator + "charts" + File.separator;
        final String chartFilePath = chartsDirectory + chart.getLocation();
        final File imageFile = new File(chartFilePath);

        try
        {
            // Any read failure is rethrown unchecked.
            final byte[] imageBytes = FileUtils.readFileToByteArray(imageFile);
            return getImageAsDataUri(imageBytes);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private String getImageAsDataUri(byte[] imageBytes)
    {
        try
        {
            // A line length of 0 makes the codec emit one unbroken base64 string, as a data URI
            // needs. The catch exists because naming the charset by string declares
            // UnsupportedEncodingException, an IOException.
            return DATA_URI_PREFIX + new String(new Base64(0).encode(imageBytes), "UTF-8");
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private Chart generateChart(final GadgetState gadgetState, final int width, final int height)
    {
        final GadgetType type = getGadgetType(gadgetState);
        final ApplicationUser user = jiraAuthenticationContext.getUser();
        final Map<String, String> userPrefs = gadgetState.getUserPrefs();
        // The chart's search is built directly from the reference by
        // createSearchRequestForReference, not looked up through ChartUtils.
        final String reference = extractProjectOrFilterReference(gadgetState);
        final ChartContext chartContext = createChartContext(user, reference, width, height);
        return generateChart(chartContext, type, userPrefs);
    }

    private ChartContext createChartContext(ApplicationUser user, String reference, int width, int height)
    {
        Object denormalizedUser = jiraCompatibilityHelper.denormalizeUserObject(user);
        Class<?> userClass = jiraCompatibilityHelper.getUserClass();
        try
        {
            // The constructor is found by reflection because its user parameter type varies. Any
            // failure, including a missing constructor, is rethrown as one runtime exception.
            Constructor<?> ctor = ChartContext.class.getDeclaredConstructor(userClass, SearchRequest.class, int.class, int.class);
            return (ChartContext) ctor.newInstance(userClass.cast(denormalizedUser), createSearchRequestForReference(reference), width, height);
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Failed to create chart context", ex);
        }
    }

    private Chart generateChart(final ChartContext chartContext, final GadgetType type, final Map<String, String> userPrefs)
    {
        Chart chart;
        switch (type)
        {
            case AVERAGE_AGE:
                // Each case reads its own preferences. Integer.parseInt throws on a missing or
                // non-numeric value, and valueOf throws unless the preference holds an exact enum
                // constant name.
                final int days = Integer.parseInt(userPrefs.get("daysprevious"));
                final PeriodName periodName = PeriodName.valueOf(userPrefs.get("periodName"));
                chart = chartFactory.generateAverageAgeChart(chartContext, days, periodName);
                break;

            case PIECHART:
                final String statType = userPrefs.get("statType");
                chart = chartFactory.generatePieChart(chartContext, statType);
                break;

            case CREATED_VS_RESOLVED:
                final int pageRange = Integer.parseInt(userPrefs.get("daysprevious"));
                final PeriodName period = PeriodName.valueOf(userPrefs.get("periodName"));
                final VersionLabel versionLabel = VersionLabel.valueOf(userPrefs.get("versionLabel"));
                // Two preference spellings enable cumulative mode: "operation" equal to
                // "cumulative", or "isCumulative" equal to "true". Either one is enough.
                final boolean isCumulative = "cumulative".equals(userPrefs.get("operation")) || Boolean.valueOf(userPrefs.get("isCumulative"));
                final boolean showUnresolvedTrend = Boolean.valueOf(userPrefs.get("showUnresolvedTrend"));

                chart = chartFactory.generateCreatedVsResolvedChart(chartContext, pageRange, period, versionLabel, isCumulative, showUnresolvedTrend);
                break;

            case TIME_SINCE:
                final int pageRangeTime = Integer.parseInt(userPrefs.get("daysprevious"));
                final PeriodName periodNameTime = PeriodName.valueOf(userPrefs.get("periodName"));
                final boolean isCumulativeTime = Boolean.valueOf(userPrefs.get("isCumulative"));
                final String dateField = userPrefs.get("dateField");

                chart = chartFactory.generateTimeSinceChart(chartContext, pageRangeTime, periodNameTime, isCumulativeTime, dateField);
                break;

            case RECENTLY_CREATED:
                final int daysprevious = Integer.parseInt(userPrefs.get("daysprevious"));
                final PeriodName periodNameRecentlyCreated = PeriodName.valueOf(userPrefs.get("periodName"));
                chart = chartFactory.generateRecentlyCreated(chartContext, daysprevious, periodNameRecentlyCreated);
                break;

            case RESOLUTION_TIME:
                final int daysRT = Integer.parseInt(userPrefs.get("daysprevious"));
                final PeriodName periodRT = PeriodName.valueOf(userPrefs.get("periodName"));

                // Fixed arguments make this chart measure, in whole days, the time up to each
                // issue's resolution date.
                final long unitMillis = DateUtils.DAY_MILLIS;
                final String localisationKey = "datacollector.daystoresolve";
                final String dateColumn = "resolutiondate";

                chart = chartFactory.generateDateRangeTimeChart(chartContext, daysRT, periodRT, unitMillis, localisationKey, dateColumn);
                break;

            default:
                // Reached for types outside SUPPORTS_CHART, such as FILTER_RESULTS or TEXT.
                throw new RuntimeException(String.format("Unsupported chart type <%s>", type));
        }

        return chart;
    }

    private String buildChartHtmlData(final GadgetType gadgetType, final ChartDataTableAdapter data, final boolean transpose)
    {
        // When transposed, the dataset columns become the table rows and vice versa.
        final List<String> rowKeys = transpose ? data.getColumnKeys() : data.getRowKeys();
        final List<String> columnKeys = transpose ? data.getRowKeys() : data.getColumnKeys();

        // An empty row list means there is no data, so the message is returned instead of an empty
        // table.
        if (!rowKeys.isEmpty())
        {
            return buildChartHtmlTable(gadgetType, data, rowKeys, columnKeys, transpose);
        }
        return NO_DATA_AVAILABLE_WARNING_MESSAGE;
    }

    private String buildChartHtmlTable(final GadgetType gadgetType, final ChartDataTableAdapter data, final List<String> rowKeys, final List<String> columnKeys, final boolean transpose)
    {
        StringBuilder table = new StringBuilder();

        table.append("<table>");                            // table container.

        // Passes the same keys that buildChartHtmlData chose as columnKeys for this transpose
        // setting.
        buildChartHtmlTableHeader(table, transpose ? data.getRowKeys() : data.getColumnKeys());
        buildChartHtmlTableBody(table, gadgetType, data, rowKeys, columnKeys, transpose);

        table.append("</table>");

        return table.toString();
    }

    private void buildChartHtmlTableHeader(StringBuilder table, List<String> columnKeys)
    {
        // The empty first cell sits above the column of row headers.
        table.append("<thead>").append("<tr>").append("<th></th>");                                     // table header: leading empty cell, then column names.
        for (Object columnKey : columnKeys)
        {
            // Header text goes through HtmlToFoPreprocessor.hyphenate before it is placed in the
            // markup.
            final String columnHeader = HtmlToFoPreprocessor.hyphenate(columnKey.toString());
            table.append("<th>").append(columnHeader).append("</th>");
        }
        table.append("</tr>").append("</thead>");
    }

    private void buildChartHtmlTableBody(StringBuilder table, GadgetType gadgetType, ChartDataTableAdapter data, List<String> rowKeys, List<String> columnKeys, boolean transpose)
    {
        table.append("<tbody>"); // table content.

        int rowIndex = 0;
        for (Object rowKey : rowKeys)
        {
            final String rowHeader = HtmlToFoPreprocessor.hyphenate(rowKey.toString());
            table.append("<tr>").append("<th>").append(rowHeader).append("</th>");

            for (int i = 0; i < columnKeys.size(); i++)
            {
                // In a transposed table, cell (row r, column c) reads dataset position (c, r).
                // With transpose off, it reads (r, c).
                final Number value = transpose ? data.getValue(i, rowIndex) : data.getValue(rowIndex, i);
                final String processedNumericValue = numberToStringInChartHtmlTable(gadgetType, value, i);

                table.append("<td>").append(processedNumericValue).append("</td>");
            }

            table.append("</tr>");
            rowIndex++;
        }

        table.append("</tbody>");
    }

    // Some types of charts need a custom way of processing numeric values. For example, a PieChart
    // holds the number of issues in the category in the first column and the percentage
    // of the total in the second, which is shown as a whole number followed by "%".
    private static String numberToStringInChartHtmlTable(final GadgetType gadgetType, final Number value, final int columnIndex)
    {
        // intValue truncates, so 12.7 gives "12". The fraction is dropped for every chart type
        // listed below.
        final String integerPart = Integer.toString(value.intValue());

        switch (gadgetType)
        {
            case AVERAGE_AGE:
            case CREATED_VS_RESOLVED:
            case TIME_SINCE:
            case RECENTLY_CREATED:
            case RESOLUTION_TIME:
                return integerPart;

            // In a pie chart, a percentage value of 37.5 in column 1 is shown as "37%". Columns
            // other than 0 and 1 fall through to value.toString().
            case PIECHART:
                if (columnIndex == 0)
                {
                    return integerPart;
                }
                else if (columnIndex == 1)
                {
                    return integerPart + "%";
                }
        }

        // Used for gadget types without a case above, and for pie columns past the second.
        return value.toString();
    }

    /**
     * Gets a list of JIRA columns by their names.
     * If a single name yields no single column, it is retried as a comma-separated list.
     */
    private List<ColumnLayoutItem> getColumnsByNames(List<String> columnNames)
    {
        final ApplicationUser user = jiraAuthenticationContext.getUser();
        // Column lookup always uses this dashboard table context.
        final String context = "jira.table.cols.dashboard";
        List<ColumnLayoutItem> list = getTableColumns(user, context, columnNames);

        // Retries only when exactly one name gave a result other than a single column. For
        // example, ["issuekey,summary"] is retried as ["issuekey", "summary"], while a name with
        // no comma keeps the first result.
        if (columnNames != null && columnNames.size() == 1 && list.size() != 1)
        {
            columnNames = asList(columnNames.get(0).split(","));
            if (columnNames.size() > 1)
            {
                list = getTableColumns(user, context, columnNames);
            }
        }

        return list;
    }

    private List<ColumnLayoutItem> getTableColumns(final ApplicationUser user, final String context, final List<String> columnNames)
    {
        Object denormalizedUser = jiraCompatibilityHelper.denormalizeUserObject(user);
        Class<?> userClass = jiraCompatibilityHelper.getUserClass();
        try
        {
            // getColumns is found by reflection because its user parameter type varies. Any
            // failure is rethrown as one runtime exception.
            Method getColumns = TableLayoutUtils.class.getDeclaredMethod("getColumns", userClass, String.class, List.class, boolean.class);
            return (List<ColumnLayoutItem>) getColumns.invoke(tableLayoutUtils, denormalizedUser, context, columnNames, false);
        }
        catch (Exception ex)
        {
            throw new RuntimeException("Failed to get issue table columns", ex);
        }
    }

    private static IssueTableLayoutBean createIssueTableLayout(final Query query, final List<ColumnLayoutItem> columns)
    {
        final OrderBy orderBy = query.getOrderByClause();
        // Sorts come from the query's ORDER BY clause, so the table shows the same order as the
        // search results.
        final IssueTableLayoutBean layout = new IssueTableLayoutBean(columns, orderBy.getSearchSorts());

        // The header stays on, while the pager, action column and sorting links are turned off for
        // the static export.
        layout.setDisplayHeader(true);
        layout.setDisplayHeaderPager(false);
        layout.setShowExteriorTable(false);
        layout.setShowActionColumn(false);
        layout.setSortingEnabled(false);
        layout.setTableCssClass("grid issuetable-db maxWidth");

        return layout;
    }

    private GadgetState getGadgetState(String dashboardId, String gadgetId)
    {
        // Returns null when no column of the dashboard holds the gadget id.
        return getGadgetStatesMap(dashboardId).get(gadgetId);
    }

    private Map<String, GadgetState> getGadgetStatesMap(String dashboardId)
    {
        final List<Map<String, GadgetState>> gadgetStates = getGadgetStatesByDashboard(dashboardId);
        final Map<String, GadgetState> result = new HashMap<>();

        // If the same id appeared in two columns, the later column's state would win.
        for (Map<String, GadgetState> gadgetStatesInColumn : gadgetStates)
        {
            result.putAll(gadgetStatesInColumn);
        }

        return result;
    }

    private List<Map<String, GadgetState>> getGadgetStatesByDashboard(String dashboardId)
    {
        final ApplicationUser user = jiraAuthenticationContext.getUser();
        final String userName = (user != null) ? user.getName() : "";
        final DashboardState dashboardState = dashboardService.get(DashboardId.valueOf(dashboardId), userName);
        final List<Map<String, GadgetState>> gadgetStates = new ArrayList<>();

        // Builds one map per dashboard column, in column order, keyed by the string form of each
        // gadget id. Insertion order within a column is kept.
        for (Iterable<GadgetState> gadgetStatesInColumn : dashboardState.getColumns())
        {
            final Map<String, GadgetState> gadgetStatesInColumnMap = new LinkedHashMap<>();
            for (GadgetState gadgetState : gadgetStatesInColumn)
            {
                gadgetStatesInColumnMap.put(gadgetState.getId().value(), gadgetState);
            }
            gadgetStates.add(gadgetStatesInColumnMap);
        }

        return gadgetStates;
    }

    private static GadgetType getGadgetType(final GadgetState gadgetState)
    {
        final String url = gadgetState.getGadgetSpecUri().toString();
        String typeName;
        try
        {
            // Takes the text between the last "/" and the last "-gadget.xml". For example,
            // ".../foo-gadget.xml" gives "foo". Without that suffix the end index is -1, substring
            // throws, and null is returned.
            typeName = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("-gadget.xml"));
        }
        catch (IndexOutOfBoundsException ex) // the gadget spec URI does not end in "-gadget.xml"
        {
            return null;
        }
        return GadgetType.valueByName(typeName);
    }

    private String getImageResourceUrl(String imageFileName)
    {
        // The resource name is relative, so it is resolved against this class's package.
        try (final InputStream is = GadgetTool.class.getResourceAsStream(imageFileName))
        {
            final byte[] bytes = IOUtils.toByteArray(is);
            return getImageAsDataUri(bytes);
        }
        catch (IOException ex)
        {
            // Callers get an empty string back, so the image source ends up empty rather than the
            // export failing.
            log.error(String.format("Failed to load \"%s\" from the resources", imageFileName));
            return "";
        }
    }

    private static boolean isGadgetNotConfigured(final GadgetState gadgetState)
    {
        // Only the literal "false" counts as unconfigured. A missing preference counts as
        // configured.
        return "false".equals(gadgetState.getUserPrefs().get("isConfigured"));
    }

    /**
     * Determines whether a gadget points to a filter or project that cannot be resolved.
     */
    private boolean hasGadgetInvalidConfiguration(final GadgetState gadgetState)
    {
        final String reference = extractProjectOrFilterReference(gadgetState);
        // An empty string means the gadget type has no reference preference, so there is nothing
        // to resolve.
        if ("".equals(reference))
        {
            return false; // Missing reference is fine.
        }
        else
        {
            // A reference that is null, because it is unset, or that ChartUtils cannot resolve
            // makes the configuration invalid.
            return getQueryForReference(reference) == null;
        }
    }

    /**
     * Gets a filter or project reference string in the format as does JIRA: "project-[id]", "filter-[id]" etc.
     * Returns an empty string if the gadget type has no such preference, or null if it is not set.
     * Use getIdFromReference(...) and getTypeFromReference(...) to examine it further.
     */
    private String extractProjectOrFilterReference(final GadgetState gadgetState)
    {
        final GadgetType type = getGadgetType(gadgetState);
        final String preferenceKey = type.getUserPrefKeyForFilterOrProject();
        if (StringUtils.isBlank(preferenceKey))
        {
            return "";
        }

        final Map<String, String> userPrefs = gadgetState.getUserPrefs();
        String reference = userPrefs.get(preferenceKey);

        // Falls back to separate "type" and "id" preferences. For example, type "project" and id
        // "10000" give "project-10000".
        if (StringUtils.isBlank(reference) && StringUtils.isNotBlank(userPrefs.get("type")))
        {
            reference = userPrefs.get("type") + "-" + userPrefs.get("id");
        }

        // A bare numeric id refers to a filter.
        if (StringUtils.isNumeric(reference))
        {
            // For example, "10200" becomes "filter-10200". isNumeric is false for null, so an
            // unset reference stays null.
            reference = "filter-" + reference;
        }

        // An empty or null reference is returned as null, which callers treat as unset, unlike the
        // "" returned for types without a reference preference.
        return defaultIfEmpty(reference, null);
    }

    private String getTitle(final GadgetState gadgetState)
    {
        if (isGadgetNotConfigured(gadgetState))
        {
            final GadgetType type = getGadgetType(gadgetState);
            // An unconfigured gadget gets its type's not-configured text, without a filter or
            // project name.
            return getNotConfiguredTitle(type);
        }

        return getConfiguredTitle(gadgetState);
    }

    private String getNotConfiguredTitle(final GadgetType type)
    {
        return i18nHelper.getText(type.getNotConfiguredI18nKey());
    }

    private String getConfiguredTitle(final GadgetState gadgetState)
    {
        final GadgetType type = getGadgetType(gadgetState);

        // Falls through to the generic title when the text gadget's own title is blank.
        if (TEXT.equals(type)) // Text gadgets use the configured value only when specified.
        {
            final String configuredTitle = gadgetState.getUserPrefs().get("title");

            if (isNotBlank(configuredTitle))
            {
                return configuredTitle;
            }
        }

        final String reference = extractProjectOrFilterReference(gadgetState);
        final String filterName = (reference != null) ? getProjectOrFilterName(reference) : "";
        // When no name can be found, the not-configured key is used, still given the empty name as
        // its argument.
        final String i18nKey = StringUtils.isNotBlank(filterName) ? type.getConfiguredI18nKey() : type.getNotConfiguredI18nKey();
        return i18nHelper.getText(i18nKey, filterName);
    }

    /**
     * Resolves a reference like "project-10000" or "filter-10000" to its query.
     * Returns null if the reference is null or cannot be resolved.
     */
    private Query getQueryForReference(final String reference)
    {
        if (reference == null)
        {
            return null;
        }

        // A fresh parameter map is used on each call. Only the returned request's query is used
        // here.
        final HashMap<String, Object> params = new HashMap<>();
        final SearchRequest searchRequest = chartUtils.retrieveOrMakeSearchRequest(reference, params);
        return searchRequest != null ? searchRequest.getQuery() : null;
    }

    private String getProjectOrFilterName(final String reference)
    {
        try
        {
            final HashMap<String, Object> params = new HashMap<>();
            final SearchRequest searchRequest = chartUtils.retrieveOrMakeSearchRequest(reference, params);

            // Project references put the project into the parameters.
            return params.containsKey("project")
                    ? defaultIfEmpty(((Project) params.get("project")).getName(), "")
                    : defaultIfEmpty(searchRequest.getName(), "");
        }
        catch (RuntimeException ex)
        {
            // Any runtime failure, such as a reference that resolves to no search request, yields
            // an empty name, and getConfiguredTitle then falls back.
            return "";
        }
    }

    private static SearchRequest createSearchRequestForReference(final String reference)
    {
        // For example, "filter-10100" becomes a query restricted to the saved filter with id
        // "10100". No lookup happens here, so an unknown id still produces a request.
        final String type = getTypeFromReference(reference);
        final String id = getIdFromReference(reference);
        final JqlQueryBuilder builder = JqlQueryBuilder.newBuilder();

        if (type.equals("project"))
        {
            builder.where().project(id);
        }
        else if (type.equals("filter"))
        {
            builder.where().savedFilter(id);
        }
        else
        {
            // Any prefix other than "project" or "filter" is rejected.
            throw new IllegalArgumentException(String.format("Unknown project/filter reference: <%s>", reference));
        }

        return new SearchRequest(builder.buildQuery());
    }

    private static String getTypeFromReference(final String reference)
    {
        // Returns the text before the first "-", so "project-10000" gives "project". Input without
        // "-" is returned whole.
        return substringBefore(reference, "-");
    }

    private static String getIdFromReference(final String reference)
    {
        // Returns the text after the first "-". Input without "-" gives an empty string.
        return substringAfter(reference, "-");
    }
}
