/*
 * Saves a PDF resource posted as form fields, creating it when the path ID is 0 and updating it
 * otherwise, and answers with the resource ID as plain text. Requests fail with 403 unless the
 * inherited administration check passes.
 */
package com.galbevel.jira.plugin.pdfview.web.rest;

import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;
import com.galbevel.jira.plugin.pdfview.service.PdfResourceManager;

import java.io.IOException;

import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

@Path("/pdf-resource")
public class PdfResourceRestResource extends AdministrativeOperationSupport {

    private static Logger log = Logger.getLogger(PdfResourceRestResource.class);

    private PdfResourceManager pdfResourceManager;

    public PdfResourceRestResource(PdfResourceManager pdfResourceManager) {
        this.pdfResourceManager = pdfResourceManager;
    }

    @POST
    @Path("{id}")
    public Response updatePdfResource(
        @PathParam("id") int id,
        @FormParam("name") String name,
        @FormParam("description") String description,
        @FormParam("content") String content
    ) throws IOException {

        // Checked before any logging or manager call, so a refused user gets 403 and nothing is
        // saved.
        if (!this.canUserAdminister()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        log.debug(String.format("Saving resource #%d <%s> in %d chars", id, name, content.length()));

        try {
            // ID 0 marks a new resource; the ID the manager returns replaces it so the response
            // carries the new ID.
            if (id == 0) {
                id = pdfResourceManager.createResource(name, description, content);
            } else {
                this.pdfResourceManager.updateResouce(id, name, description, content);
            }
        } catch (IllegalArgumentException ex) {
            // Only an IllegalArgumentException from the manager becomes a 500; an IOException or
            // any other exception leaves the method.
            log.error(String.format("Failed to update resource %d", id), ex);
            return Response.serverError().build();
        }

        return Response.ok(Integer.toString(id)).build();
    }
}
