/*
 * Holds one PDF view's settings behind getters only. Instances come from fromAo, which decodes the
 * stored entity's comma-separated context string and delimited group and user lists into sets, or
 * from createTransient, which takes already decoded values. The contexts set drives both
 * isVisibleInContext and isDisabled, and the three visibility fields together decide
 * isVisibilityRestricted. encodeContexts and decodeContexts convert between the set and the stored
 * string, and the upgrade task uses encodeContexts to write that string.
 */
package com.galbevel.jira.plugin.pdfview.model;

import com.galbevel.jira.plugin.commons.util.ModelUtils;
import com.galbevel.jira.plugin.pdfview.model.ao.PdfViewAo;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PdfView {

    private int id;
    private String name;
    private int index;
    private Set<PdfViewContext> contexts;
    private String description;
    private String templateName;
    private Set<String> visibleForGroups;
    private Set<String> visibleForUsers;
    private String visibleForJql;

    /**
     * Private, so fromAo and createTransient are the only ways to build a view.
     */
    private PdfView(int id, String name, int index, Set<PdfViewContext> contexts, String description,
            String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers, String visibleForJql) {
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

    public Set<PdfViewContext> getContexts() {
        return contexts;
    }
    
    public boolean isVisibleInContext(PdfViewContext context) {
        return contexts.contains(context);
    }
    
    /**
     * A view visible in no context counts as disabled. fromAo always supplies a non-null set here,
     * but createTransient passes its argument through unchecked.
     */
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
     * Any listed group, any listed user or non-blank JQL makes the view restricted. All three
     * empty or blank means it is unrestricted.
     */
    public boolean isVisibilityRestricted() {
        return !visibleForGroups.isEmpty() || !visibleForUsers.isEmpty() || StringUtils.isNotBlank(visibleForJql);
    }
    
    /**
     * Null or blank input gives an empty set, which means a disabled view. Otherwise
     * "DASHBOARD,TEMPO" is split into exact constant names and nothing is trimmed, so " TEMPO"
     * makes Enum.valueOf throw IllegalArgumentException. The result is a TreeSet in enum
     * declaration order.
     */
    public static Set<PdfViewContext> decodeContexts(String contextString) {
        if (StringUtils.isBlank(contextString)) {
            return Collections.emptySet();
        }
        
        return PdfViewContext.valueOf(Arrays.asList(contextString.split(",")));
    }
    
    /**
     * Joins the constants' toString values, which for this enum are their names, so the output
     * reads back through decodeContexts. An empty collection gives "", which decodes to an empty
     * set.
     */
    public static String encodeContexts(Collection<PdfViewContext> contexts) {
        return StringUtils.join(contexts, ",");
    }
    
    public static PdfView fromAo(PdfViewAo ao) {

        // A null entity is rejected before any field is read.
        if (ao == null) {
            throw new IllegalArgumentException("PdfViewAo provided must not be null");
        }

        Set<PdfViewContext> contexts = decodeContexts(ao.getContexts());

        Set<String> visibleForGroups = ModelUtils.splitDelimitedStringList(ao
                .getVisibleForGroups());

        Set<String> visibleForUsers = ModelUtils.splitDelimitedStringList(ao
                .getVisibleForUsers());

        return new PdfView(ao.getID(), ao.getName(), ao.getIndex(), contexts,
                ao.getDescription(), ao.getTemplateName(), visibleForGroups,
                visibleForUsers, ao.getVisibleForJql());
    }

    public static PdfView createTransient(int id, String name, int index, Set<PdfViewContext> contexts,
            String description, String templateName, Set<String> visibleForGroups, Set<String> visibleForUsers,
            String visibleForJql) {

        return new PdfView(id, name, index, contexts, description, templateName,
                visibleForGroups, visibleForUsers, visibleForJql);
    }

}
