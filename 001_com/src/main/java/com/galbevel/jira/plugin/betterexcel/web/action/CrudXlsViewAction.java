/*
 * Admin web action for creating, editing, saving and deleting views. A view ties a template
 * resource to contexts and to visibility by group, user and JQL. The framework fills the fields
 * through the setters from request parameters. doSave validates the name and then creates the view
 * when id is 0 or updates it otherwise. doCreate and doUpdate prepare the xlsView field that the
 * form reads. When validation fails or the manager rejects a save, a transient view built from the
 * submitted values goes back into xlsView so the form redisplays them. Every command returns
 * "error" for users who cannot administer.
 */
package com.galbevel.jira.plugin.betterexcel.web.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.google.common.primitives.Ints;
import com.galbevel.jira.plugin.betterexcel.model.XlsResource;
import com.galbevel.jira.plugin.betterexcel.model.XlsView;
import com.galbevel.jira.plugin.betterexcel.model.XlsViewContext;
import com.galbevel.jira.plugin.betterexcel.service.XlsResourceManager;
import com.galbevel.jira.plugin.betterexcel.service.XlsViewManager;
import com.galbevel.jira.plugin.commons.action.AdministrativeOperationSupport;
import com.galbevel.jira.plugin.commons.util.ModelUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

@SupportedMethods(value=RequestMethod.GET)
public class CrudXlsViewAction extends AdministrativeOperationSupport {
    private static Logger log = Logger.getLogger(CrudXlsViewAction.class);
    
    /**
     * One or more Unicode word characters, whitespace, '.', '(', ')', '+' or '-'. For example,
     * "Issue list (v2)" matches, while "a/b" and the empty string do not.
     */
    static final Pattern NAME_PATTERN = Pattern.compile("^[\\w\\s\\.\\(\\)+-]+$", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * Compared element by element with the running version numbers. 6.2.x sorts below it and 7.0
     * sorts above it. A shorter prefix such as {6, 3} sorts before {6, 3, 0}.
     */
    private static final int[] SMART_GROUP_CONTROL_MINIMUM_JIRA_VERSION = new int[] { 6, 3, 0 };
     
    private BuildUtilsInfo buildUtilsInfo;
    private XlsResourceManager xlsResourceManager;
    private XlsViewManager xlsViewManager;
        
    private XlsView xlsView;
    private int id;       
    private String name;
    private int index;  
    /**
     * Empty defaults stand in when the form sends no values for these multi-valued fields.
     */
    private Set<XlsViewContext> contexts = Collections.emptySet();
    private String description;
    private String templateName;  
    private Set<String> visibleForGroups = Collections.emptySet(); 
    private Set<String> visibleForUsers = Collections.emptySet();   
    private String visibleForJql;
    
    public CrudXlsViewAction(BuildUtilsInfo buildUtilsInfo, XlsResourceManager xlsResourceManager, XlsViewManager xlsViewManager) {
        this.buildUtilsInfo = buildUtilsInfo;
        this.xlsResourceManager = xlsResourceManager;
        this.xlsViewManager = xlsViewManager;
    }

    public XlsView getXlsView() {
        return xlsView;
    }

    public SortedSet<XlsResource> getXlsResources() {
        // Offers only the resources that the manager matches against ".xls" as template choices.
        return xlsResourceManager.findAllMatching(".xls");
    }    

    public SortedSet<XlsViewContext> getXlsViewContexts() {
        // A TreeSet of the enum constants, which iterates in the enum's declaration order.
        TreeSet<XlsViewContext> xlsViewContexts = new TreeSet<XlsViewContext> ();
        xlsViewContexts.addAll(Arrays.asList(XlsViewContext.values()));
        return xlsViewContexts;
    }  

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setContexts(String[] contexts) {
        this.contexts = XlsViewContext.valueOf(Arrays.asList(contexts));
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setVisibleForGroups(String[] visibleForGroups) {
        // The TreeSet sorts the submitted names and drops duplicates.
        this.visibleForGroups = new TreeSet<String>(Arrays.asList(visibleForGroups));
    }

    public void setVisibleForUsers(String[] visibleForUsers) {
        this.visibleForUsers = new TreeSet<String>(Arrays.asList(visibleForUsers));
    }

    public void setVisibleForJql(String visibleForJql) {
        this.visibleForJql = visibleForJql;
    }

    public List<String> getVisibleForGroupsAsList() {
        // xlsView is null on the create form, so there is nothing preselected.
        if (xlsView == null)
            return Collections.emptyList();
        return ModelUtils.asSortedList(xlsView.getVisibleForGroups());
    }
    
    public List<String> getVisibleForUsersAsList() {
        if (xlsView == null)
            return Collections.emptyList();
        return ModelUtils.asSortedList(xlsView.getVisibleForUsers());
    }
    
    public String doCreate() {
        if (!canUserAdminister()) {
            return "error";                
        }
        
        log.debug("Adding view");
        
        // A null view tells the form to render an empty, new view.
        xlsView = null;
        return "success";
    }
    
    public String doUpdate() {
        if (!canUserAdminister()) {
            return "error";                
        }
        
        log.debug(String.format("Editing view #%d", id));        
        
        xlsView = xlsViewManager.findById(id);
        
        return "success";
    }   
    
    @RequiresXsrfCheck
    @SupportedMethods(value=RequestMethod.POST)
    public String doSave() {        
        if (!canUserAdminister()) {
            return "error";                
        }
        
        // Validation runs before anything is persisted.
        if (!NAME_PATTERN.matcher(name).matches()) {
            // The transient view carries the entered values back to the form, including the id, so
            // a failed edit stays an edit.
            xlsView = XlsView.createTransient(id, name, index, contexts, description, templateName, visibleForGroups, visibleForUsers, visibleForJql);
            addError("name", "Name cannot be empty and may contain letters, numbers, spaces, brackets, '.', '+' and '-' only.");
            return "input";              
        }
        
        log.debug(String.format("Saving view #%d", id));
        
        try {
            // id 0 means a new view. createView returns the new id, which replaces the 0 so the
            // log below names it.
            if (id == 0)
                id = xlsViewManager.createView(name, index, contexts, description, templateName, visibleForGroups, visibleForUsers, visibleForJql);
            else
                xlsViewManager.updateView(id, name, index, contexts, description, templateName, visibleForGroups, visibleForUsers, visibleForJql);      
        } catch (IllegalArgumentException ex) {
            // A rejected save saves nothing. The form comes back with the entered values and the
            // reason.
            log.error(String.format("Failed to save view #%d", id), ex);
            xlsView = XlsView.createTransient(id, name, index, contexts, description, templateName, visibleForGroups, visibleForUsers, visibleForJql);
            addErrorMessage(ex.getMessage());
            return "input";
        }
        
        // The redirect is reached only after a successful create or update.
        return getRedirect("/secure/xls-views.jspa");
    }      
      
    @RequiresXsrfCheck
    public String doDelete() {
        if (!canUserAdminister()) {
            return "error";                
        }
        
        log.debug(String.format("Deleting view #%d", id));        
        xlsViewManager.deleteView(id);
        return getRedirect("/secure/xls-views.jspa");
    }  
    
    public boolean isSmartGroupControlSupported() {
        // Decides whether the form may use the smarter group control; see the version constant
        // above.
        return Ints.lexicographicalComparator().compare(buildUtilsInfo.getVersionNumbers(), SMART_GROUP_CONTROL_MINIMUM_JIRA_VERSION) >= 0;
    }
}
