/*
 * Holds a view definition, built either from its stored row by fromAo or directly by
 * createTransient, and exposes only getters. fromAo decodes the comma-joined contexts column into
 * enum values and splits the stored group and user strings into sets. decodeContexts and
 * encodeContexts are the two directions of that same comma format. The contexts set decides where
 * a view is shown and whether it is disabled. The group, user and JQL fields decide whether
 * visibility is restricted.
 */
package com.galbevel.jira.plugin.betterexcel.model;

import com.galbevel.jira.plugin.betterexcel.model.ao.XlsViewAo;
import com.galbevel.jira.plugin.commons.util.ModelUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class XlsView {

    private int id;
    private String name;
    private int index;
    private Set<XlsViewContext> contexts;
    private String description;
    private String templateName;
    private Set<String> visibleForGroups;
    private Set<String> visibleForUsers;
    private String visibleForJql;
    
    public static XlsView fromAo(XlsViewAo ao) {
      if (ao == null) {
        throw new IllegalArgumentException("XlsViewAo provided must not be null");
      }
      // A null or blank contexts column decodes to an empty set, which isDisabled then reports as
      // disabled.
      Set<XlsViewContext> contexts = decodeContexts(ao.getContexts()); 
      Set<String> visibleForGroups = ModelUtils.splitDelimitedStringList(ao.getVisibleForGroups());
      Set<String> visibleForUsers = ModelUtils.splitDelimitedStringList(ao.getVisibleForUsers());
      return new XlsView(ao.getID(), ao.getName(), ao.getIndex(), contexts, ao.getDescription(), 
          ao.getTemplateName(), visibleForGroups, visibleForUsers, ao.getVisibleForJql());
    }
    
    public static XlsView createTransient(int id, String name, int index, Set<XlsViewContext> contexts, 
        String description, String templateName, Set<String> visibleForGroups, 
        Set<String> visibleForUsers, String visibleForJql) {
      return new XlsView(id, name, index, contexts, description, templateName, 
          visibleForGroups, visibleForUsers, visibleForJql);
    }
    
    private XlsView(int id, String name, int index, Set<XlsViewContext> contexts, String description, 
        String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers, 
        String visibleForJql) {
      this.id = id;
      this.name = name;
      this.index = index;
      this.contexts = contexts;
      this.description = description;
      this.templateName = templateName;
      this.visibleForGroups = visibleForGroups;
      this.visibleForUsers = visibleForUsers;
      this.visibleForJql = visibleForJql;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public Set<XlsViewContext> getContexts() {
        return contexts;
    }
    
    public boolean isVisibleInContext(XlsViewContext context) {
        return contexts.contains(context);
    }

    public boolean isDisabled() {
        return contexts.isEmpty();
    }

    public String getDescription() {
        return description;
    }

    public String getTemplateName() {
        return templateName;
    }

    public Set<String> getVisibleForGroups() {
        return visibleForGroups;
    }

    public Set<String> getVisibleForUsers() {
        return visibleForUsers;
    }

    public String getVisibleForJql() {
        return visibleForJql;
    }

    /**
     * Any one of the three filters set is enough, and a JQL string of only whitespace does not
     * count. Both sets must be non-null here.
     */
    public boolean isVisibilityRestricted() {
        return !visibleForGroups.isEmpty()
                || !visibleForUsers.isEmpty()
                || StringUtils.isNotBlank(visibleForJql);
    }
    
    /**
     * Names must match exactly, with no trimming or case folding, so "ISSUE_NAVIGATOR,STRUCTURE"
     * decodes but a space after the comma makes valueOf throw. The result is ordered by enum
     * declaration.
     */
    public static Set<XlsViewContext> decodeContexts(String contextString)
    {
      if (StringUtils.isBlank(contextString)) {
        return Collections.emptySet();
      }
      return XlsViewContext.valueOf(Arrays.asList(contextString.split(",")));
    }
    
    /**
     * Joins in the collection's iteration order with no spaces, the form decodeContexts reads
     * back. An empty collection gives an empty string.
     */
    public static String encodeContexts(Collection<XlsViewContext> contexts)
    {
      return StringUtils.join(contexts, ',');
    }

}
