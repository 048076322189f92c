/*
 * Posts the resource form with id 0 to create a text resource, then with its returned id to update
 * it, and reads the stored row back through the XlsResourceManager component after each step. The
 * created resource is deleted in the finally block, so a failed assertion does not leave it behind
 * for other tests.
 */
package com.galbevel.jira.plugin.betterexcel.web.rest;

import static org.junit.Assert.assertEquals;

import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import jirahost.TestHost;
import org.junit.Test;

/**
 * The resource form's POST to /xls-resource/{id}.
 */
public class XlsResourceRestResourceTest {

    @Test
    public void createsAndUpdatesATextResourceForAdministratorsOnly() throws Exception {
        HttpResponse<byte[]> created = TestHost.postForm("/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls-resource/" + 0, "name=test.groovy&description=First&content=println+1", "admin");
        assertEquals(200, created.statusCode());
        // The create reply body is the new id as plain text; the form value "println+1" is stored
        // decoded as "println 1".
        int id = Integer.parseInt(new String(created.body(), StandardCharsets.UTF_8));
        XlsResourceManager manager = TestHost.plugin().component(XlsResourceManager.class);
        try {
            assertEquals("println 1", manager.findById(id).getContent());

            assertEquals(String.valueOf(id), new String(TestHost.postForm("/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls-resource/" + id, "name=test.groovy&description=Second&content=println+2", "admin").body(), StandardCharsets.UTF_8));
            assertEquals("println 2", manager.findById(id).getContent());
            // The user bob gets 403. As admin, a second create under the name already used gives
            // 500, and so does an update with a blank name. The description check that follows
            // shows that none of these refused posts changed the stored row.
            assertEquals(403, TestHost.postForm("/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls-resource/" + id, "name=test.groovy&description=&content=x", "bob").statusCode());
            assertEquals(500, TestHost.postForm("/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls-resource/" + 0, "name=test.groovy&description=&content=x", "admin").statusCode());
            assertEquals(500, TestHost.postForm("/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls-resource/" + id, "name=+&description=&content=x", "admin").statusCode());
            assertEquals("Second", manager.findById(id).getDescription());
        } finally {
            manager.deleteResource(id);
        }
    }
}
