/*
 * Admin action behind the resource list page. doList only checks permission, and the page then
 * pulls its data through the getters. doReset asks the manager to reset all resources, but only
 * when the confirmation parameter is present. Both commands return "error" for users who cannot
 * administer.
 */
package com.galbevel.jira.plugin.betterexcel.web.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.galbevel.jira.plugin.betterexcel.model.XlsResource;
import com.galbevel.jira.plugin.betterexcel.renderer.FormulaCompiler;
import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;

import java.util.Set;

import org.apache.log4j.Logger;

@SupportedMethods(value=RequestMethod.GET)
public class ManageXlsResourcesAction extends AdministrativeOperationSupport {
    private static Logger log = Logger.getLogger(ManageXlsResourcesAction.class);
    
    private FormulaCompiler formulaCompiler;  
    private XlsResourceManager xlsResourceManager;  
    
    public ManageXlsResourcesAction(FormulaCompiler formulaCompiler, XlsResourceManager xlsResourceManager) {
        this.formulaCompiler = formulaCompiler;
        this.xlsResourceManager = xlsResourceManager;
    }
  
    public Set<XlsResource> getXlsResources() {        
        Set<XlsResource> xlsResources = xlsResourceManager.findAll();
        // Logs how many resources were found each time the page asks for the list.
        log.debug(String.format("%d resources found", xlsResources.size()));
        return xlsResources;
    }
    
    public boolean isMultipleCompilerScopeSupported() {
        // Passes through the formula compiler's flag so the page can adapt to it.
        return formulaCompiler.isMultipleCompilerScopeSupported();
    }
    
    public String doList() {
        if (!canUserAdminister()) {
            return "error";                
        }
        return "success";
    }
    
    @RequiresXsrfCheck
    public String doReset() {
        if (!canUserAdminister()) {
            return "error";                
        }
        // resets only when the confirmation parameter is present
        if (getHttpRequest().getParameter("santa") != null) {
            // The reset is delegated entirely to the manager.
            xlsResourceManager.resetResources();
        }
        // The redirect happens whether or not a reset ran, so a missing confirmation simply shows
        // the list again.
        return getRedirect("/secure/xls-resources.jspa");
    }
}
