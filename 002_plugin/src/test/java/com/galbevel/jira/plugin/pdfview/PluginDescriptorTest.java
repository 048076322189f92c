/*
 * Checks that the test host starts the plugin with its key, its declared components, exactly three
 * REST resources and its web actions. It also checks that the PdfApi component the container holds
 * is the same one ComponentAccessor returns.
 */
package com.galbevel.jira.plugin.pdfview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.atlassian.jira.component.ComponentAccessor;
import com.galbevel.jira.plugin.pdfview.api.PdfApi;
import com.galbevel.jira.plugin.pdfview.renderer.IssuePdfRenderer;
import com.galbevel.jira.plugin.pdfview.web.action.ManagePdfViewsAction;

import jirahost.PluginContainer;
import jirahost.TestHost;
import org.junit.Test;

/**
 * The host starts the plugin from its descriptor.
 */
public class PluginDescriptorTest {

    @Test
    public void startsWithEveryDeclaredComponentResourceAndAction() throws Exception {
        PluginContainer plugin = TestHost.plugin();

        assertEquals("com.galbevel.jira.plugin.pdfview", plugin.getKey());
        assertNotNull(plugin.component(IssuePdfRenderer.class));
        assertSame(plugin.component(PdfApi.class), ComponentAccessor.getOSGiComponentInstanceOfType(PdfApi.class));
        assertEquals(3, plugin.restResources().size());
        assertEquals(ManagePdfViewsAction.class, plugin.action("pdf-views").type);
        // create builds an instance of the "pdf-resources" action's type, which shows the
        // container can supply what that type's constructor needs.
        assertNotNull(plugin.create(plugin.action("pdf-resources").type));
    }
}
