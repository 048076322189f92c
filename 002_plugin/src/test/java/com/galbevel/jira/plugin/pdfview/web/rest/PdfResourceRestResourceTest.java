/*
 * Posts the resource form to /pdf-resource/{id}: id 0 creates a resource and answers with its new
 * id as text, and an existing id updates it and echoes the id. It also checks refusals for a
 * non-admin, a duplicate create and a blank name, and deletes the resource in finally.
 */
package com.galbevel.jira.plugin.pdfview.web.rest;

import static org.junit.Assert.assertEquals;

import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import jirahost.TestHost;
import org.junit.Test;

/**
 * The resource form's POST to /pdf-resource/{id}.
 */
public class PdfResourceRestResourceTest {

    @Test
    public void createsAndUpdatesAResourceForAdministratorsOnly() throws Exception {
        // The content parameter is the percent-encoded form of "<fo:root/>", as the next assertion
        // confirms.
        HttpResponse<byte[]> created = TestHost.postForm("/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf-resource/" + 0, "name=test.vm&description=First&content=%3Cfo%3Aroot%2F%3E", "admin");
        assertEquals(200, created.statusCode());
        int id = Integer.parseInt(new String(created.body(), StandardCharsets.UTF_8));
        PdfResourceManager manager = TestHost.plugin().component(PdfResourceManager.class);
        try {
            assertEquals("<fo:root/>", manager.findById(id).getContent());

            // The percent-encoded UTF-8 bytes must be stored as "Grüße", so the form body is
            // decoded as UTF-8.
            assertEquals(String.valueOf(id), new String(TestHost.postForm("/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf-resource/" + id, "name=test.vm&description=Second&content=Gr%C3%BC%C3%9Fe", "admin").body(), StandardCharsets.UTF_8));
            assertEquals("Grüße", manager.findById(id).getContent());
            // bob is refused with 403 because he is not an administrator.
            assertEquals(403, TestHost.postForm("/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf-resource/" + id, "name=test.vm&description=&content=x", "bob").statusCode());
            // A second create with the same name test.vm fails with 500.
            assertEquals(500, TestHost.postForm("/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf-resource/" + 0, "name=test.vm&description=&content=x", "admin").statusCode());
            // "+" decodes to a space, so the name is blank and the update fails with 500.
            assertEquals(500, TestHost.postForm("/rest/com.galbevel.jira.plugin.pdfview/1.0/pdf-resource/" + id, "name=+&description=&content=x", "admin").statusCode());
            // The description stays "Second", so none of the refused posts changed the stored
            // resource.
            assertEquals("Second", manager.findById(id).getDescription());
        } finally {
            manager.deleteResource(id);
        }
    }
}
