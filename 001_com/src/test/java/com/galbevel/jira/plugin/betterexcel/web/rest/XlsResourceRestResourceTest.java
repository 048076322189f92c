package com.galbevel.jira.plugin.betterexcel.web.rest;

import static org.junit.Assert.assertEquals;

import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jirahost.TestHost;
import org.junit.Test;

/**
 * E3: the resource form's POST to /xls-resource/{id}.
 */
public class XlsResourceRestResourceTest {

    @Test
    public void createsAndUpdatesATextResourceForAdministratorsOnly() throws Exception {
        HttpResponse<byte[]> created = post(0, "name=e3.groovy&description=First&content=println+1", "admin");
        assertEquals(200, created.statusCode());
        int id = Integer.parseInt(new String(created.body(), StandardCharsets.UTF_8));
        XlsResourceManager manager = TestHost.plugin().component(XlsResourceManager.class);
        try {
            assertEquals("println 1", manager.findById(id).getContent());

            assertEquals(String.valueOf(id), new String(post(id, "name=e3.groovy&description=Second&content=println+2", "admin").body(), StandardCharsets.UTF_8));
            assertEquals("println 2", manager.findById(id).getContent());
            assertEquals(403, post(id, "name=e3.groovy&description=&content=x", "bob").statusCode());
            assertEquals(500, post(0, "name=e3.groovy&description=&content=x", "admin").statusCode());
            assertEquals(500, post(id, "name=+&description=&content=x", "admin").statusCode());
            assertEquals("Second", manager.findById(id).getDescription());
        } finally {
            manager.deleteResource(id);
        }
    }

    private static HttpResponse<byte[]> post(int id, String form, String user) throws Exception {
        return TestHost.send(HttpRequest.newBuilder(URI.create(TestHost.url("/rest/com.galbevel.jira.plugin.betterexcel/1.0/xls-resource/" + id)))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":").getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build());
    }
}
