/*
 * Admin web action for single resources. Upload creates or replaces a resource keyed by its file
 * name, download streams one back as an attachment, update loads one for the edit form, and delete
 * removes one. Each command first checks canUserAdminister and returns "error" when that fails.
 * The framework sets id from the request before doDownload, doUpdate or doDelete run. doUpdate
 * leaves the loaded resource in the xlsResource field, which the page reads through
 * getXlsResource. Upload and delete finish with a redirect to the resource list.
 */
package com.galbevel.jira.plugin.betterexcel.web.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.galbevel.jira.plugin.betterexcel.model.XlsResource;
import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.util.FileCopyUtils;

import webwork.action.ActionContext;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

/**
 * GET is the default for every command here; doUpload narrows itself to POST.
 */
@SupportedMethods(value=RequestMethod.GET)
public class CrudXlsResourceAction extends AdministrativeOperationSupport {
    private static Logger log = Logger.getLogger(CrudXlsResourceAction.class);
    
    private XlsResourceManager xlsResourceManager;

    private XlsResource xlsResource;
    private int id;
    
    public CrudXlsResourceAction(XlsResourceManager xlsResourceManager) {
        this.xlsResourceManager = xlsResourceManager;
    }
    
    public XlsResource getXlsResource() {
        return xlsResource;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    @RequiresXsrfCheck
    @SupportedMethods(value=RequestMethod.POST)
    public String doUpload() {
        if (!canUserAdminister()) {
            return "error";                
        }
        
        log.debug("Uploading resource");
        // Highlight id for the redirect: 0 means no highlight parameter, -1 means a file field
        // arrived without a file, and any other value is the created or updated resource id.
        int highlightedResourceId = 0;
        
        try { 
            MultiPartRequestWrapper requestWrapper = ServletActionContext.getMultiPartRequest();            
    		// Only the first file parameter of the multipart request is handled; further files are
    		// ignored.
    		if (requestWrapper.getFileNames().hasMoreElements()) {
    		    String fileParamName = requestWrapper.getFileNames().nextElement().toString();
    		    String fileName = requestWrapper.getFilesystemName(fileParamName);
    		    File file = requestWrapper.getFile(fileParamName);
    		    // The manager decides from the file name whether the content is binary. Binary
    		    // content is read as raw bytes, and anything else is decoded as UTF-8 text.
    		    boolean isBinary = file != null && xlsResourceManager.isBinary(fileName);
    		    if (file != null) {
    		        log.debug(String.format("Resource uploaded: <%s> (%d bytes, %s)", fileName, file.length(), isBinary ? "binary" : "text"));
    		        byte[] contentBinary = isBinary ? FileCopyUtils.copyToByteArray(new FileInputStream(file)) : null;
    		        String contentText = isBinary ? null : FileCopyUtils.copyToString(new InputStreamReader(new FileInputStream(file), "UTF-8"));              		    		        
    		        // Lookup by name decides between creating and updating. An existing resource
    		        // keeps its id, name and description, and only its content is replaced.
    		        XlsResource xlsResource = xlsResourceManager.findByName(fileName);
    		        if (xlsResource == null) {
    		            if (isBinary)
    		                highlightedResourceId = xlsResourceManager.createResource(fileName, "", contentBinary);
    		            else
    		                highlightedResourceId = xlsResourceManager.createResource(fileName, "", contentText);
    		        } else {
    		            if (isBinary)
    		                xlsResourceManager.updateResouce(xlsResource.getId(), xlsResource.getName(), xlsResource.getDescription(), contentBinary);
    		            else
    		                xlsResourceManager.updateResouce(xlsResource.getId(), xlsResource.getName(), xlsResource.getDescription(), contentText);
    		            highlightedResourceId = xlsResource.getId();
    		        }
    		    } else {
    		        // -1 is still non-zero, so it is sent as highlighted_id.
    		        highlightedResourceId = -1;
    		    }
    		}
        } catch (IOException ex) {
            // A read failure is only logged. The redirect still happens with whatever highlight id
            // had been set by then.
            log.error("Failed to upload resource", ex);
        }
        
        // For example, a newly created resource with id 7 redirects to
        // /secure/xls-resources.jspa?highlighted_id=7.
        return getRedirect(highlightedResourceId != 0 ? String.format("/secure/xls-resources.jspa?highlighted_id=%d", highlightedResourceId) : "/secure/xls-resources.jspa");
    }
    
    public String doDownload() {
        if (!canUserAdminister()) {
            return "error";                
        }
        
        log.debug("Downloading resource");        
        
        XlsResource xlsResource = xlsResourceManager.findById(id);
        
        boolean isBinary = xlsResourceManager.isBinary(xlsResource.getName());
        
        HttpServletResponse response = ActionContext.getResponse();
        // The stored resource name becomes the download file name.
        response.addHeader("Content-Disposition", String.format("attachment;Filename=\"%s\"", xlsResource.getName()));              
        
        response.setContentType(isBinary ? "application/octet-stream" : "text/plain");
        try {
            // Text resources are encoded back to UTF-8, matching how uploads were decoded.
            byte[] bytes = isBinary ? xlsResourceManager.getResourceContentBinary(xlsResource.getName()) : xlsResourceManager.getResourceContent(xlsResource.getName()).getBytes("UTF-8");
            FileCopyUtils.copy(new ByteArrayInputStream(bytes), response.getOutputStream());
        } catch (IOException ex) {
            log.error("Failed to write XLS to the response", ex);
        }        
        // "none" because the body has already been written to the response directly.
        return "none";
    }
    
    public String doUpdate() {
        if (!canUserAdminister()) {
            return "error";                
        }
        
        log.debug(String.format("Editing resource #%d", id));        
        
        // Kept in the field so the edit form can read it via getXlsResource.
        xlsResource = xlsResourceManager.findById(id);        
        return "success";
    }   
     
    @RequiresXsrfCheck
    public String doDelete() {
        if (!canUserAdminister()) {
            return "error";                
        }
        
        log.debug(String.format("Deleting resource #%d", id));        
        xlsResourceManager.deleteResource(id);
        return getRedirect("/secure/xls-resources.jspa");
    }   
}
