/*
 * Admin action behind the view list page. doList only checks permission, and the page reads the
 * views and the compiler flag through the getters. The four move commands reorder the view chosen
 * by id through the manager. doReset restores the views only when the confirmation parameter is
 * present. Each changing command returns a redirect to the list, so a reload does not repeat it.
 */
package com.galbevel.jira.plugin.betterexcel.web.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.renderer.FormulaCompiler;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewManager;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;

import java.util.Set;

import org.apache.log4j.Logger;

@SupportedMethods(value=RequestMethod.GET)
public class ManageXlsViewsAction extends AdministrativeOperationSupport {
    private static Logger log = Logger.getLogger(ManageXlsViewsAction.class);
    
    private FormulaCompiler formulaCompiler;
    private XlsViewManager xlsViewManager;
    
    /**
     * Set by the framework from the request. It picks the view that a move command shifts.
     */
    private int id;
    
    public ManageXlsViewsAction(FormulaCompiler formulaCompiler, XlsViewManager xlsViewManager) {
        this.formulaCompiler = formulaCompiler;
        this.xlsViewManager = xlsViewManager;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public Set<XlsView> getXlsViews() {        
        // Logs how many views were found each time the page asks for the list.
        Set<XlsView> xlsViews = xlsViewManager.findAll();
        log.debug(String.format("%d views found", xlsViews.size()));
        return xlsViews;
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
    public String doMoveFirst() {
        if (!canUserAdminister()) {
            return "error";                
        }
        // How the order changes is left to the manager; the action passes only the id.
        xlsViewManager.moveViewFirst(id);
        return getRedirect("/secure/xls-views.jspa");
    }
    
    @RequiresXsrfCheck
    public String doMoveUp() {
        if (!canUserAdminister()) {
            return "error";                
        }
        xlsViewManager.moveViewUp(id);
        return getRedirect("/secure/xls-views.jspa");
    }
    
    @RequiresXsrfCheck
    public String doMoveDown() {
        if (!canUserAdminister()) {
            return "error";                
        }
        xlsViewManager.moveViewDown(id);
        return getRedirect("/secure/xls-views.jspa");
    }
    
    @RequiresXsrfCheck
    public String doMoveLast() {
        if (!canUserAdminister()) {
            return "error";                
        }
        xlsViewManager.moveViewLast(id);
        return getRedirect("/secure/xls-views.jspa");
    }
    
    @RequiresXsrfCheck
    public String doReset() {
        if (!canUserAdminister()) {
            return "error";                
        }
        // resets only when the confirmation parameter is present
        if (getHttpRequest().getParameter("santa") != null) {
            // Resets all views through the manager.
            xlsViewManager.resetViews();
        }
        // The redirect happens whether or not a reset ran, so a missing confirmation simply shows
        // the list again.
        return getRedirect("/secure/xls-views.jspa");
    }
}
