package com.galbevel.jira.plugin.betterexcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.atlassian.jira.component.ComponentAccessor;
import com.galbevel.jira.plugin.betterexcel.api.XlsApi;
import com.galbevel.jira.plugin.betterexcel.renderer.IssueXlsRenderer;
import com.galbevel.jira.plugin.betterexcel.web.action.ManageXlsViewsAction;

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

        assertEquals("com.galbevel.jira.plugin.betterexcel", plugin.getKey());
        assertNotNull(plugin.component(IssueXlsRenderer.class));
        assertSame(plugin.component(XlsApi.class), ComponentAccessor.getOSGiComponentInstanceOfType(XlsApi.class));
        assertEquals(3, plugin.restResources().size());
        assertEquals(ManageXlsViewsAction.class, plugin.action("xls-views").type);
        assertNotNull(plugin.create(plugin.action("xls-resources").type));
    }
}
