/*
 * Serves a GET menu endpoint listing the Excel views that apply where the menu is shown. A missing
 * context gets a 400 reply straight away. Otherwise every view from the view manager goes to the
 * visibility checker with the context and JQL. Each view that passes becomes an item labelled with
 * its name, linking to its render endpoint with the search limit as tempMax. The items are wrapped
 * with a fixed weight and returned as JSON.
 */
package com.galbevel.jira.plugin.betterexcel.web.rest;

import com.atlassian.jira.web.action.issue.IssueSearchLimits;
import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewManager;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewVisibilityChecker;

import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * REST resource that returns a menu that aggregates menu items for all visible XLS views.
 */
@Path("/menu")
public class MenuRestResource {

    private static Logger log = Logger.getLogger(MenuRestResource.class);

    /**
     * Weight attached to every menu this resource returns, whatever views it contains.
     */
    public static int MENU_WEIGHT = 200;

    private static final String XLS_VIEW_ENDPOINT_RELATIVE_URL = "/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls/xls-view/";

    /**
     * Render link template: for example, view ID 7 and a limit of 1000 give
     * ".../xls/xls-view/7/render?tempMax=1000"; both placeholders are %d, so only integer values
     * fit.
     */
    private static final String SIMPLE_RENDER_URL = XLS_VIEW_ENDPOINT_RELATIVE_URL + "%d/render?tempMax=%d";

    /**
     * JAXB root object serialized as the response body; weight and the item list are exposed as
     * attributes.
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
     * One menu entry pairing the text shown to the user with the relative render URL it opens.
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

    private IssueSearchLimits issueSearchLimits;

    private XlsViewManager xlsViewManager;

    private XlsViewVisibilityChecker xlsViewVisibilityChecker;

    public MenuRestResource(IssueSearchLimits issueSearchLimits,
                            XlsViewManager xlsViewManager,
                            XlsViewVisibilityChecker xlsViewVisibilityChecker) {
        this.issueSearchLimits = issueSearchLimits;
        this.xlsViewManager = xlsViewManager;
        this.xlsViewVisibilityChecker = xlsViewVisibilityChecker;
    }

    /**
     * Returns the menu of the XLS views visible in the given context.
     *
     * @param context specifies view context
     * @param contextJql provides context JQL
     * @param dashboardId provides dashboard ID if any
     * @return all visible XLS views found, in menu structure
     */
    @GET
    @Path("/")
    @Produces("application/json")
    public Response get(@QueryParam("context") XlsViewContext context,
                        @QueryParam("jql") String contextJql,
                        @QueryParam("dashboardId") String dashboardId) {
        // Visibility is judged against the context, so without it no view can be checked; the
        // client gets a plain 400 message instead.
        if (context == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("The context of the menu is missing.").build();
        }

        // STEP #1: Build list of menu items.
        List<MenuItem> items = new LinkedList<>();
        // Items keep the order in which the manager returns views, since the linked list only
        // appends.
        for (XlsView xlsView : xlsViewManager.findAll()) {
            if (xlsViewVisibilityChecker.isVisible(xlsView, context, contextJql)) {
                // add XLS view to menu.
                String label = xlsView.getName();
                // The user's issue search limit is baked into the link, so the render call it
                // triggers asks for at most that many issues.
                String url = String.format(SIMPLE_RENDER_URL, xlsView.getId(), issueSearchLimits.getMaxResults());
                items.add(new MenuItem(label, url));
            }
        }

        // The count is taken after filtering, so zero means no view passed the visibility check.
        log.debug(String.format("%d visible XLS views found", items.size()));

        // STEP #2: Return menu items to client.
        return Response.ok(new Menu(MENU_WEIGHT, items)).build();
    }

}
