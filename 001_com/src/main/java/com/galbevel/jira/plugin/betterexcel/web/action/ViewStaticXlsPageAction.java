/*
 * Action for a static admin page. execute always returns "success", and the page reads the formula
 * compiler's multiple-scope flag through the getter. Only GET requests are accepted.
 */
package com.galbevel.jira.plugin.betterexcel.web.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.galbevel.jira.plugin.betterexcel.renderer.FormulaCompiler;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;

@SupportedMethods(value=RequestMethod.GET)
public class ViewStaticXlsPageAction extends AdministrativeOperationSupport {
    
    private FormulaCompiler formulaCompiler;    
    
    public ViewStaticXlsPageAction(FormulaCompiler formulaCompiler) {
        this.formulaCompiler = formulaCompiler;        
    }
    
    public boolean isMultipleCompilerScopeSupported() {
        // The page's only dynamic value comes from the compiler.
        return formulaCompiler.isMultipleCompilerScopeSupported();
    }
    
    public String execute() {
        return "success";
    }
}
