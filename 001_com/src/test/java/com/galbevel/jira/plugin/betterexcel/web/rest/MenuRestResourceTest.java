/*
 * Checks the export menu endpoint. `menu` fetches the JSON reply for a query as the admin user.
 * `item` builds the exact JSON expected for a single view, taking the view's id from
 * XlsRestResourceTest.viewId so the render URL in the reply must match.
 */
package com.galbevel.jira.plugin.betterexcel.web.rest;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import jirahost.TestHost;
import org.junit.Test;

/**
 * The export menu lists the views visible in the context.
 */
public class MenuRestResourceTest {

    private static final String REST = "/rest/com.galbevel.jira.plugin.betterexcel/1.0";

    private static String menu(String query) throws Exception {
        return new String(TestHost.httpGet(REST + "/menu?" + query, "admin").body(), StandardCharsets.UTF_8);
    }

    /**
     * The expected body holds one group of weight 200 with a single item, so each context must
     * list exactly one view; its render URL always carries tempMax=1000.
     */
    private static String item(String viewName) {
        return String.format("{\"weight\":200,\"items\":[{\"label\":\"%s\",\"url\":\"%s/xls/xls-view/%d/render?tempMax=1000\"}]}",
                viewName, REST, XlsRestResourceTest.viewId(viewName));
    }

    @Test
    public void listsOnlyTheViewsOfTheContextWithTheirRenderUrls() throws Exception {
        assertEquals(item("Issue list"), menu("context=issue_navigator"));
        assertEquals(item("Single issue"), menu("context=single_issue_view&jql=issue%3DDEMO-1"));
    }
}
