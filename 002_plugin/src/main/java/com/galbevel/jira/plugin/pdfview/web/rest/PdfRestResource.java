/*
 * Renders PDF documents from a stored PDF view, either over issues chosen by JQL or a saved
 * filter, or over a dashboard. Both endpoints load the view and reject unknown views and views the
 * visibility checker refuses. They then hand the template, a title, the issues and an extra model
 * map to the PDF renderer. Issue exports check the match count against the user's limit, search
 * with a capped size and sort by key list unless the query orders itself. The response streams the
 * rendered bytes inline, named by the renderer or by a title derived from the view, context and
 * search request.
 */
package com.galbevel.jira.plugin.pdfview.web.rest;

import com.atlassian.gadgets.dashboard.DashboardId;
import com.atlassian.gadgets.dashboard.DashboardService;
import com.atlassian.gadgets.dashboard.DashboardState;
import com.atlassian.gadgets.dashboard.PermissionException;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.views.util.SearchRequestViewUtils;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.google.common.base.Stopwatch;
import com.galbevel.jira.plugin.commons.util.RenderingResult;
import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.renderer.IssuePdfRenderer;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;
import com.galbevel.jira.plugin.pdfview.service.PdfViewVisibilityChecker;
import com.galbevel.jira.plugin.pdfview.service.helper.IssueHelper;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The REST API of the PDF renderer.
 */
@Path("/pdf")
public class PdfRestResource {

    private static Logger log = Logger.getLogger(PdfRestResource.class);

    private ApplicationProperties applicationProperties;
    private DashboardService dashboardService;
    private JiraAuthenticationContext jiraAuthenticationContext;
    private JqlQueryParser jqlQueryParser;
    private SearchRequestService searchRequestService;
    private IssueHelper issueHelper;
    private IssuePdfRenderer issuePdfRenderer;
    private PdfViewManager pdfViewManager;
    private PdfViewVisibilityChecker pdfViewVisibilityChecker;

    public PdfRestResource(
            ApplicationProperties applicationProperties,
            DashboardService dashboardService,
            JiraAuthenticationContext jiraAuthenticationContext,
            JqlQueryParser jqlQueryParser,
            SearchRequestService searchRequestService,
            IssueHelper issueHelper,
            IssuePdfRenderer issuePdfRenderer,
            PdfViewManager pdfViewManager,
            PdfViewVisibilityChecker pdfViewVisibilityChecker
    ) {
        this.applicationProperties = applicationProperties;
        this.dashboardService = dashboardService;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.jqlQueryParser = jqlQueryParser;
        this.searchRequestService = searchRequestService;
        this.issueHelper = issueHelper;
        this.issuePdfRenderer = issuePdfRenderer;
        this.pdfViewManager = pdfViewManager;
        this.pdfViewVisibilityChecker = pdfViewVisibilityChecker;
    }

    /**
     * Render a PDF document according to the given PDF view and either the JQL query or the saved filter.
     *
     * @param request       the HTTP request which initiated the PDF rendering
     * @param pdfViewId     the ID of the PDF view
     * @param contextParam  the context of the PDF renderer (e.g. rendered from the filter navigator)
     * @param jql           the JQL query of the issues to render
     * @param filterId      the ID of the saved filter of the issues to render
     * @param tempMax       the maximum number of the issues to render
     * @return the generated PDF document as a response
     * @throws com.atlassian.jira.issue.search.SearchException the query cannot be executed
     * @throws com.atlassian.jira.jql.parser.JqlParseException the JQL query is invalid
     */
    @GET
    @Path("/pdf-view/{id}/render")
    @Produces("application/pdf")
    public Response generatePdfFromJql(
            @Context HttpServletRequest request,
            @PathParam("id") int pdfViewId,
            @QueryParam("context") PdfViewContext.CaseInsensitiveQueryParam contextParam,
            @QueryParam("jql") String jql,
            @QueryParam("filterId") Integer filterId,
            @QueryParam("tempMax") Integer tempMax
    ) throws SearchException, JqlParseException {

        // Unknown view IDs are answered with 400 before the context is checked.
        PdfView pdfView = this.pdfViewManager.findById(pdfViewId);

        if (pdfView == null) {
            return createBadRequestResponse(String.format("PDF view with the ID <%s> not found.", Integer.toString(pdfViewId)));
        }
        if (contextParam == null) {
            return createBadRequestResponse("The context of the export is missing.");
        }

        // A saved filter takes precedence over the jql parameter: when filterId is given, jql is
        // overwritten with the filter's own query string, so the visibility check and the search
        // below both use the filter's JQL.
        SearchRequest searchRequest = null;
        if (filterId != null) {
            JiraServiceContextImpl jiraServiceContext = new JiraServiceContextImpl(this.jiraAuthenticationContext.getUser());
            // The filter is looked up as the current user; a null result becomes a 400.
            searchRequest = this.searchRequestService.getFilter(jiraServiceContext, filterId.longValue());
            if (searchRequest == null) {
                return createBadRequestResponse(String.format("Filter with the ID <%s> not found.", Integer.toString(filterId)));
            }
            jql = searchRequest.getQuery().getQueryString();
        } else {
            // Without a filter the raw jql, possibly null, is wrapped in an unsaved search request
            // so the template model and the file title can still use it.
            searchRequest = new SearchRequest(new QueryImpl(null, jql));
        }

        // Visibility is checked with the final JQL before parsing, so a refused view never
        // triggers a parse or a search.
        if (!pdfViewVisibilityChecker.isVisible(pdfView, contextParam.getContext(), jql)) {
            return createForbiddenResponse(String.format("You are not allowed to render the PDF view with the ID <%s>.", Integer.toString(pdfViewId)));
        }

        // A missing jql is parsed as the empty query rather than passed on as null.
        Query query = this.jqlQueryParser.parseQuery(StringUtils.defaultString(jql, ""));
        ApplicationUser user = this.jiraAuthenticationContext.getUser();

        // Validate the number of issues

        long issueCount = this.issueHelper.countIssues(user, query);
        int issueCountLimit = this.issueHelper.getIssueCountLimit(user);

        // The export is refused only when the matches exceed the user's limit and the caller did
        // not cap the request at or below that limit. With a limit of 1000 and 1500 matches,
        // tempMax 1000 passes while a missing tempMax or tempMax 2000 gives 403; with 500 matches
        // the check always passes.
        if (issueCount > issueCountLimit && (tempMax == null || tempMax > issueCountLimit)) {
            return createForbiddenResponse(String.format(
                    "The %d issues to export exceeded the maximum allowed %d. " +
                    "To lift the limit, see: https://confluence.atlassian.com/x/thJqCw",
                    issueCount, issueCountLimit
            ));
        }

        // Render the PDF

        int actualIssueCountLimit = (tempMax != null) ? Math.min(issueCountLimit, tempMax) : issueCountLimit;
        // The search is capped at the smaller of the user's limit and tempMax, so with limit 1000
        // and tempMax 50 at most 50 issues are fetched.
        List<Issue> issues = this.issueHelper.findIssues(user, query, actualIssueCountLimit);

        if (!this.issueHelper.hasExplicitOrdering(query)) {
            // Force ordering the issues by the given key list
            issues = this.issueHelper.sortIssuesByKeyList(issues, query);
        }

        RenderingResult renderingResult = renderIssues(request, pdfView, searchRequest, issues);

        return buildResponse(renderingResult, pdfView, contextParam.getContext(), searchRequest);
    }

    /**
     * Render the PDF representation of the dashboard.
     *
     * @return the generated PDF document as a response
     */
    @GET
    @Path("/pdf-view/{id}/dashboard/{dashboardId}/render")
    @Produces("application/pdf")
    public Response generatePdfFromDashboard(
            @Context HttpServletRequest request,
            @PathParam("id") int pdfViewId,
            @PathParam("dashboardId") String dashboardId
    ) throws SearchException, JqlParseException {

        // Unlike the issue export, no context parameter is read; the view is always checked
        // against the DASHBOARD context with no JQL.
        PdfView pdfView = this.pdfViewManager.findById(pdfViewId);

        if (pdfView == null) {
            return createBadRequestResponse(String.format("PDF view with the ID <%s> not found.", Integer.toString(pdfViewId)));
        }

        if (!pdfViewVisibilityChecker.isVisible(pdfView, PdfViewContext.DASHBOARD, null)) {
            return createForbiddenResponse(String.format("You are not allowed to render PDF view with the ID <%s>.", Integer.toString(pdfViewId)));
        }


        /*
         * The state of the selected dashboard (and its gadgets).
         */
        DashboardState dashboardState = this.getDashboardState(dashboardId);

        // Null here also covers a PermissionException caught in getDashboardState, so a dashboard
        // the user may not see gets the same 403.
        if (dashboardState == null) {
            return createForbiddenResponse(String.format("Dashboard with the ID <%s> not found.", dashboardId));
        }


        /*
         * Render the PDF representation of the dashboard.
         */
        RenderingResult renderingResult = this.renderDashboardContent(request, pdfView, dashboardId, dashboardState.getTitle());

        // No search request is passed, so unless the renderer names the file, it is named after
        // the view or template plus the Jira title.
        return buildResponse(renderingResult, pdfView, PdfViewContext.DASHBOARD, null);
    }

    /**
     * A result of exactly one issue is titled with that issue's key; any other count, including
     * none, uses the view name. The render time is logged at debug level.
     */
    private RenderingResult renderIssues(HttpServletRequest request, PdfView view, SearchRequest searchRequest, List<Issue> issues) {
        String title = (issues.size() == 1) ? issues.get(0).getKey() : view.getName();

        Map<String, Object> additionalModel = buildAdditionalContext(view, searchRequest);
        Stopwatch watch = Stopwatch.createStarted();

        RenderingResult renderingResult = this.issuePdfRenderer.render(
                this.jiraAuthenticationContext,
                request,
                view.getTemplateName(),
                title,
                issues,
                additionalModel
        );

        log.debug(String.format("Search request view <%s> (%d issues) rendered in %d ms",
                view.getName(), issues.size(), watch.stop().elapsed(TimeUnit.MILLISECONDS)));

        return renderingResult;
    }

    /**
     * Loads the dashboard as the current user, identified by user name; a PermissionException is
     * swallowed and reported as null.
     */
    private DashboardState getDashboardState(String dashboardId) {
        DashboardState dashboardState = null;
        try {
            dashboardState = this.dashboardService.get(
                    DashboardId.valueOf(dashboardId),
                    this.jiraAuthenticationContext.getUser().getName()
            );
        } catch (PermissionException ex) {
            // Treated as not found by the caller
        }

        return dashboardState;
    }

    /**
     * Passes an empty issue list; the template finds the dashboard through the "dashboardId" entry
     * added next to "pdfView" in the model.
     */
    private RenderingResult renderDashboardContent(HttpServletRequest request, PdfView view, String dashboardId, String title) {
        Map<String, Object> additionalModel = this.buildAdditionalContext(view, null);
        additionalModel.put("dashboardId", dashboardId);

        Stopwatch watch = Stopwatch.createStarted();
        RenderingResult result = this.issuePdfRenderer.render(
                this.jiraAuthenticationContext,
                request,
                view.getTemplateName(),
                title,
                Collections.emptyList(),
                additionalModel
        );

        log.debug(String.format("Dashboard view <%s> rendered in %d ms", view.getName(), watch.stop().elapsed(TimeUnit.MILLISECONDS)));

        return result;
    }

    /**
     * Builds the mutable extra model for both render paths: "pdfView" is always present and
     * "searchRequest" only when one exists. Callers may add entries afterwards, as the dashboard
     * path does.
     */
    private Map<String, Object> buildAdditionalContext(PdfView view, SearchRequest searchRequest) {
        Map<String, Object> additionalModel = new HashMap<>();

        if (searchRequest != null) {
            additionalModel.put("searchRequest", searchRequest);
        }
        additionalModel.put("pdfView", view);

        return additionalModel;
    }

    /**
     * The PDF stream is returned inline, and the renderer's file name wins unless blank. The
     * fallback title is evaluated as a method argument on every call, even when the renderer's
     * name is used.
     */
    private Response buildResponse(RenderingResult renderingResult, PdfView view, PdfViewContext context, SearchRequest searchRequest) {
        Response.ResponseBuilder response = Response.ok(renderingResult.getInputStream());
        response.header("Content-Disposition", String.format("inline;Filename=\"%s\"",
                StringUtils.defaultIfBlank(renderingResult.getFileName(), this.getDocumentTitle(view, context, searchRequest) + ".pdf")
        ));

        return response.build();
    }

    /**
     * The single-issue context needs a non-null search request, which generatePdfFromJql always
     * supplies; it takes the issue key from the JQL.
     */
    private String getDocumentTitle(PdfView view, PdfViewContext context, SearchRequest searchRequest) {
        if (context == PdfViewContext.SINGLE_ISSUE_VIEW) {
            return extractIssueKeyFromJql(searchRequest.getQuery().getQueryString());
        }

        String jiraTitle = this.applicationProperties.getDefaultBackedString("jira.title");

        // With a search request the Jira title utility builds the name. Otherwise the view name,
        // or the template name if the name is blank, is followed by the Jira title in parentheses;
        // view "Report" with title "Tracker" gives "Report (Tracker)".
        return (searchRequest != null)
                ? SearchRequestViewUtils.getTitle(searchRequest, jiraTitle)
                : StringUtils.defaultIfBlank(view.getName(), view.getTemplateName()) + " (" + jiraTitle + ")";
    }

    /**
     * Takes the last token after splitting the trimmed JQL on whitespace and '='. For "key =
     * ABC-1" the split yields "key", "", "" and "ABC-1", so the result is "ABC-1".
     */
    private String extractIssueKeyFromJql(String jql) {
        List<String> parts = Arrays.asList(jql.trim().split("[\\s=]"));
        return new ArrayDeque<>(parts).getLast();
    }

    private static Response createForbiddenResponse(String message) {
        return createResponse(Response.Status.FORBIDDEN, message);
    }

    private static Response createBadRequestResponse(String message) {
        return createResponse(Response.Status.BAD_REQUEST, message);
    }

    /**
     * Every error response is plain text with the message as its body, so a failed export returns
     * text rather than a PDF.
     */
    private static Response createResponse(Response.Status status, String message) {
        return Response.status(status).type(MediaType.TEXT_PLAIN_TYPE).entity(message).build();
    }
}
