/*
 * Answers a menu request with the PDF views the given context may show, each as a label and a
 * render link. The handler walks every view from the manager and keeps those the visibility
 * checker accepts for the context and JQL. It builds each link in one of two forms, depending on
 * whether the context is the dashboard. The kept items are wrapped in a Menu with a fixed weight
 * and returned as JSON.
 */
package com.galbevel.jira.plugin.pdfview.web.rest;

import com.atlassian.jira.web.action.issue.IssueSearchLimits;
import com.galbevel.jira.plugin.pdfview.model.PdfView;
import com.galbevel.jira.plugin.pdfview.model.PdfViewContext;
import com.galbevel.jira.plugin.pdfview.service.PdfViewManager;
import com.galbevel.jira.plugin.pdfview.service.PdfViewVisibilityChecker;

import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * The REST API of the further menu items. Only a getter method is present
 * currently.
 */

@Path("/menu")
public class MenuRestResource {

    private static Logger log = Logger.getLogger(MenuRestResource.class);

    /**
     * The weight of the main menu item.
     */
    public static int MENU_WEIGHT = 100;

    private static final String PDF_VIEW_ENDPOINT_RELATIVE_URL = "/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf/pdf-view/";
    /**
     * Filled with the view ID and a maximum result count; for view 5 and a limit of 1000 this
     * gives ".../pdf-view/5/render?tempMax=1000".
     */
    private static final String SIMPLE_RENDER_URL = PDF_VIEW_ENDPOINT_RELATIVE_URL + "%d/render?tempMax=%d";
    /**
     * Filled with the view ID and the dashboard ID exactly as passed in; a missing dashboardId
     * parameter is formatted as the text "null" in the path.
     */
    private static final String DASHBOARD_RENDER_URL = PDF_VIEW_ENDPOINT_RELATIVE_URL + "%d/dashboard/%s/render";

    private IssueSearchLimits issueSearchLimits;
    private PdfViewManager pdfViewManager;
    private PdfViewVisibilityChecker pdfViewVisibilityChecker;

    public MenuRestResource(
            IssueSearchLimits issueSearchLimits,
            PdfViewManager pdfViewManager,
            PdfViewVisibilityChecker pdfViewVisibilityChecker
    ) {
        this.issueSearchLimits = issueSearchLimits;
        this.pdfViewManager = pdfViewManager;
        this.pdfViewVisibilityChecker = pdfViewVisibilityChecker;
    }

    @GET
    @Path("/")
    @Produces(MediaType.APPLICATION_JSON)
    public Response get(
        @QueryParam("context") PdfViewContext.CaseInsensitiveQueryParam contextParam,
        @QueryParam("jql") String contextJql,
        @QueryParam("dashboardId") String dashboardId
    ) {
        // Without a context no view can be checked for visibility, so the request is rejected with
        // 400 and a plain message before any view is loaded.
        if (contextParam == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("The context of the menu is missing.").build();
        }

        // Items keep the order in which findAll returns the views.
        final List<MenuItem> items = new LinkedList<MenuItem>();

        for (final PdfView pdfView : this.pdfViewManager.findAll()) {
            if (this.pdfViewVisibilityChecker.isVisible(pdfView, contextParam.getContext(), contextJql)) {
                final String label = pdfView.getName();
                // Only the DASHBOARD context gets the dashboard link; every other context gets the
                // simple link, with the instance's search result limit as tempMax.
                final String url = PdfViewContext.DASHBOARD.equals(contextParam.getContext())
                    ? String.format(DASHBOARD_RENDER_URL, pdfView.getId(), dashboardId)
                    : String.format(SIMPLE_RENDER_URL, pdfView.getId(), this.issueSearchLimits.getMaxResults());
                items.add(new MenuItem(label, url));
            }
        }

        log.debug(String.format("%d visible PDF views found", items.size()));

        // An empty item list still yields 200 with the menu weight, not an error.
        return Response.ok(new Menu(MENU_WEIGHT, items)).build();
    }

    /**
     * Serialized through its JAXB annotations into an object carrying the weight and the list of
     * items.
     */
    @XmlRootElement
    private static class Menu {
        @XmlAttribute
        private int weight;
        @XmlAttribute
        private List<MenuItem> items;

        public Menu(int weight, List<MenuItem> items) {
            this.weight = weight;
            this.items = items;
        }

        public int getWeight() {
            return weight;
        }

        public List<MenuItem> getItems() {
            return items;
        }
    }

    /**
     * One menu entry: the view name as label and a relative render URL.
     */
    @XmlRootElement
    private static class MenuItem {
        @XmlAttribute
        private String label;
        @XmlAttribute
        private String url;

        public MenuItem(String label, String url) {
            this.label = label;
            this.url = url;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }
}
