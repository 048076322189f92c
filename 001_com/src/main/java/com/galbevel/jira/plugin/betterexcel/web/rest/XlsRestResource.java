package com.galbevel.jira.plugin.betterexcel.web.rest;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraUrlCodec;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.google.common.base.Stopwatch;
import com.galbevel.jira.plugin.betterexcel.api.XlsRenderingResult;
import com.galbevel.jira.plugin.betterexcel.model.ColumnConfiguration;
import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;
import com.galbevel.jira.plugin.betterexcel.renderer.IssueXlsRenderer;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewManager;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewVisibilityChecker;
import com.galbevel.jira.plugin.betterexcel.service.helper.IssueHelper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Provides REST API for exporting JIRA search requests to MS Excel view format
 * by using predefined Excel templates.
 */
@Path("/xls")
public class XlsRestResource {

    private static Logger log = Logger.getLogger(XlsRestResource.class);

    private static final String DEFAULT_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Filled once in the static block and only read afterwards. Extensions not listed here, such
     * as "xlsx", get DEFAULT_MIME_TYPE.
     */
    private static final Map<String, String> fileExtensionToMimeTypeMapping = new HashMap<String, String>();

    static {
        fileExtensionToMimeTypeMapping.put("xls", "application/vnd.ms-excel");
        fileExtensionToMimeTypeMapping.put("xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12");
    }

    private ApplicationProperties applicationProperties;

    private JiraAuthenticationContext jiraAuthenticationContext;

    private JqlQueryParser jqlQueryParser;

    private SearchRequestService searchRequestService;

    private IssueHelper issueHelper;

    private IssueXlsRenderer issueXlsRenderer;

    private XlsViewManager xlsViewManager;

    private XlsViewVisibilityChecker xlsViewVisibilityChecker;

    public XlsRestResource(ApplicationProperties applicationProperties,
                           JiraAuthenticationContext jiraAuthenticationContext,
                           JqlQueryParser jqlQueryParser,
                           SearchRequestService searchRequestService, IssueHelper issueHelper,
                           IssueXlsRenderer issueXlsRenderer,
                           XlsViewManager xlsViewManager,
                           XlsViewVisibilityChecker xlsViewVisibilityChecker) {
        this.applicationProperties = applicationProperties;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jqlQueryParser = jqlQueryParser;
        this.searchRequestService = searchRequestService;
        this.issueHelper = issueHelper;
        this.issueXlsRenderer = issueXlsRenderer;
        this.xlsViewManager = xlsViewManager;
        this.xlsViewVisibilityChecker = xlsViewVisibilityChecker;
    }

    /**
     * Uses specified (predefined) Excel view to format result of the JIRA search request.
     *
     * @param xlsViewId must point to a valid {@link XlsView}
     * @param jql        (optional) when specified, the JQL is used to find issues; if a filter is also given, the JQL replaces its query
     * @param filterId   (optional) predefined JIRA filter ID to run to find the issues
     * @param tempMax    temporary maximum results to limit the number of issues to export.
     *                   If tempMax is {@code null}, only the issue count limit of the user applies.
     *
     * @return Excel file content with format corresponding to Excel view.
     */
    @GET
    @Path("/xls-view/{id}/render")
    public Response generateXlsFromJql(@Context HttpServletRequest request,
                                       @PathParam("id") int xlsViewId,
                                       @QueryParam("context") XlsViewContext viewContext,
                                       @QueryParam("jql") String jql,
                                       @QueryParam("filterId") Integer filterId,
                                       @DefaultValue("filter") @QueryParam("columns") ColumnConfiguration columnConfiguration,
                                       @QueryParam("tempMax") Integer tempMax) throws SearchException, JqlParseException {

        XlsView xlsView = xlsViewManager.findById(xlsViewId);
        if (xlsView == null) {
            return createBadRequestResponse(String.format("XLS view with the ID <%s> not found.", Integer.toString(xlsViewId)));
        }
        if (viewContext == null) {
            return createBadRequestResponse("The context of the export is missing.");
        }

        // STEP #1: Find the issues

        SearchRequest searchRequest;

        // A given filterId takes precedence over building a request from the JQL alone. The JQL
        // then either overrides the filter's query or is read from it.
        if (filterId != null) {
            // filter is specified, use it as search request
            JiraServiceContextImpl jiraServiceContext = new JiraServiceContextImpl(jiraAuthenticationContext.getUser());
            searchRequest = searchRequestService.getFilter(jiraServiceContext, (long) filterId);
            if (searchRequest == null) {
                return createBadRequestResponse(String.format("Filter with the ID <%s> not found.", Integer.toString(filterId)));
            }

            // when specified, JQL should replace filter query
            if (StringUtils.isNotBlank(jql)) {
                searchRequest.setQuery(new QueryImpl(null, jql));
            } else {
                // if JQL missing, discover JQL of the filter
                jql = searchRequest.getQuery().getQueryString();
            }
        } else {
            // Without a filter, jql may be null. This request is used only for the title and the
            // template model, never for fetching the issues.
            searchRequest = new SearchRequest(new QueryImpl(null, jql));
        }

        // STEP #2: Check visibility

        if (!xlsViewVisibilityChecker.isVisible(xlsView, viewContext, jql)) {
            return createForbiddenResponse(String.format("You are not allowed to render the Excel view with the ID <%s>.", Integer.toString(xlsViewId)));
        }

        // Issues are found with this parsed query, not with searchRequest, so a filter's query
        // reaches the search only through jql. A null JQL is passed as an empty string, so the
        // parser never receives null.
        Query query = jqlQueryParser.parseQuery(StringUtils.defaultString(jql, ""));
        ApplicationUser user = jiraAuthenticationContext.getUser();

        // STEP #3: Check if match count is within the allowed limits

        long issueCount = issueHelper.countIssues(user, query);
        int issueCountLimit = issueHelper.getIssueCountLimit(user);

        // Example: with a limit of 1000 and 5000 matches, tempMax 500 passes and exports 500
        // issues. No tempMax, or tempMax 2000, is refused. Below the limit, tempMax only caps the
        // fetch.
        if ((issueCount > issueCountLimit) && // issue limit reached
                ((tempMax == null) || (tempMax > issueCountLimit))) {
            return createForbiddenResponse(String.format(
                    "The %d issues to export exceeded the maximum allowed %d. To lift the limit, see: https://confluence.atlassian.com/x/thJqCw",
                    issueCount, issueCountLimit));
        }

        // STEP #4: Fetch the issues by using JIRA API.

        int actualIssueCountLimit = (tempMax != null ? Math.min(issueCountLimit, tempMax) : issueCountLimit);
        // The fetch size is the smaller of the user's limit and tempMax. For example, a limit of
        // 1000 with tempMax 200 fetches at most 200 issues.
        List<Issue> issues = issueHelper.findIssues(user, query, actualIssueCountLimit);
        // Only queries without an explicit ordering are re-sorted by the helper. An explicit
        // ordering is kept as returned.
        if (!issueHelper.hasExplicitOrdering(query)) {
            issues = issueHelper.sortIssuesByKeyList(issues, query);
        }

        // The title is derived after fetching because the single-issue case depends on how many
        // issues were found.
        String title = getDefaultTitleForIssues(viewContext, issues, searchRequest, xlsView);

        // STEP #5: Render the issues by using the XLS template.

        XlsRenderingResult renderingResult = renderIssues(request, xlsView, viewContext, title, searchRequest, columnConfiguration, issues);

        // STEP #6: Return rendering result back to client

        return buildResponse(renderingResult, title, xlsView);

    }

    /**
     * Renders {@code issues} by using an Excel template of the specified {@code xlsView}.
     *
     * @param request {@link HttpServletRequest} in case the templates need to access servlet request context
     * @param title   filename for the rendered Excel workbook. The actual filename
     *                may be different, if the {@link XlsRenderingResult#getFileName()} is non-empty.
     * @param searchRequest search request to put into template rendering context, may be {@code null}
     *
     * @return {@link XlsRenderingResult} instance
     */
    private XlsRenderingResult renderIssues(HttpServletRequest request, XlsView view, XlsViewContext viewContext,
                                            String title, SearchRequest searchRequest,
                                            ColumnConfiguration columnConfiguration, List<Issue> issues) {
        Map<String, Object> additionalModel = buildAdditionalContext(view, viewContext, searchRequest, columnConfiguration);

        // Times only the render call, and the duration appears in the debug log.
        Stopwatch watch = Stopwatch.createStarted();
        XlsRenderingResult renderingResult = issueXlsRenderer.render(jiraAuthenticationContext, request, view.getTemplateName(), title, issues, additionalModel);
        log.debug(String.format("Search request view <%s> (%d issues) rendered in %d ms", view.getName(), issues.size(), watch.stop().elapsed(TimeUnit.MILLISECONDS)));
        return renderingResult;
    }

    /**
     * Builds additional model to put into template rendering context.
     */
    private Map<String, Object> buildAdditionalContext(XlsView view, XlsViewContext viewContext,
                                                       SearchRequest searchRequest, ColumnConfiguration columnConfiguration) {
        Map<String, Object> additionalModel = new HashMap<>();
        // Null values are left out of the model rather than stored, so templates see the key as
        // missing. xlsView and xlsViewContext are always set, and the latter may be null.
        if (columnConfiguration != null) {
            additionalModel.put("columnConfiguration", columnConfiguration);
        }
        if (searchRequest != null) {
            additionalModel.put("searchRequest", searchRequest);
        }
        additionalModel.put("xlsView", view);
        additionalModel.put("xlsViewContext", viewContext);
        return additionalModel;
    }

    private Response buildResponse(XlsRenderingResult renderingResult, String title, XlsView view) {
        Response.ResponseBuilder response = Response.ok(new ByteArrayInputStream(renderingResult.getBytes()));

        // Example: template "report.xlsm" gives "xlsm". The lookup below lower-cases the
        // extension, so "XLSM" maps the same way.
        String extension = FilenameUtils.getExtension(view.getTemplateName());
        // A non-blank file name from the renderer overrides the title. Otherwise, title "PRJ-12"
        // with template "a.xls" gives "PRJ-12.xls".
        String fileName = StringUtils.defaultIfBlank(renderingResult.getFileName(), String.format("%s.%s", title, extension));
        String mimeType = StringUtils.defaultIfEmpty(fileExtensionToMimeTypeMapping.get(extension.toLowerCase()), DEFAULT_MIME_TYPE);

        // both the plain and the RFC 5987 encoded file name are sent for client compatibility
        String fileNameEncoded = JiraUrlCodec.encode(fileName, "utf-8", true);
        response.header("Content-Disposition", String.format("attachment;filename=\"%s\";filename*=utf-8''%s", fileName, fileNameEncoded));

        response.type(mimeType);

        return response.build();
    }

    private String getDefaultTitleForIssues(XlsViewContext viewContext, List<Issue> issues,
                                            SearchRequest searchRequest, XlsView xlsView) {
        // The key is used only for a single-issue view that found exactly one issue. Otherwise a
        // named saved filter is used, then the view name with the "jira.title" property, e.g.
        // "Sprint report (Tracker)".
        if ((viewContext == XlsViewContext.SINGLE_ISSUE_VIEW) && (issues.size() == 1)) {
            // title is issue KEY
            return issues.get(0).getKey();
        }
        if (searchRequest != null && StringUtils.isNotBlank(searchRequest.getName())) {
            // use name of saved filter
            return searchRequest.getName();
        }
        // fall back to default case
        String jiraTitle = applicationProperties.getDefaultBackedString("jira.title");
        return xlsView.getName() + " (" + jiraTitle + ")";
    }

    private static Response createForbiddenResponse(String message) {
        return createResponse(Response.Status.FORBIDDEN, message);
    }

    private static Response createBadRequestResponse(String message) {
        return createResponse(Response.Status.BAD_REQUEST, message);
    }

    /**
     * Error bodies are plain text so the message reaches the client exactly as written.
     */
    private static Response createResponse(Response.Status status, String message) {
        return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
    }

}
