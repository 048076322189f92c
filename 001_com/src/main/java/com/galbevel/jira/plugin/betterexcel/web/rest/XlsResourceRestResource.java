/*
 * Saves an Excel resource such as a template from submitted form fields through a POST endpoint
 * keyed by ID. Users who fail the inherited administration check get 403 before anything is logged
 * or stored. ID 0 creates a new record and other IDs update the existing one. The reply body is
 * the resulting ID as text. An IllegalArgumentException from the manager becomes a 500 reply.
 */
package com.galbevel.jira.plugin.betterexcel.web.rest;

import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Provides REST API to update Excel resources such as templates, macros and so forth.
 */
@Path("/xls-resource")
public class XlsResourceRestResource extends AdministrativeOperationSupport {

    private static Logger log = Logger.getLogger(XlsResourceRestResource.class);

    private XlsResourceManager xlsResourceManager;

    public XlsResourceRestResource(XlsResourceManager xlsResourceManager) {
        this.xlsResourceManager = xlsResourceManager;
    }

    @POST
    @Path("{id}")
    public Response updateXlsResource(@PathParam("id") int id,
                                      @FormParam("name") String name,
                                      @FormParam("description") String description,
                                      @FormParam("content") String content) throws IOException {

        // First of all, check if context user has permission to modify the resources
        if (!canUserAdminister()) {
            // Refused requests carry no body, only the 403 status.
            return Response.status(HttpServletResponse.SC_FORBIDDEN).build();
        }

        log.debug(String.format("Saving resource #%d <%s> in %d chars", id, name, content.length()));

        try {
            // Zero acts as the "new resource" marker; the manager's returned ID replaces it.
            if (id == 0) {
                // simply create record and assign new ID
                id = xlsResourceManager.createResource(name, description, content);
            } else {
                // update existing resouce
                xlsResourceManager.updateResouce(id, name, description, content);
            }
        } catch (IllegalArgumentException ex) {
            // On a failed create, the ID logged here is still 0 because the assignment never
            // happened.
            log.error(String.format("Failed to update resource %d", id), ex);
            return Response.serverError().build();
        }

        // Creating returns the newly assigned ID, for example "12"; updating echoes the path ID
        // back.
        return Response.ok(Integer.toString(id)).build();
    }

}
