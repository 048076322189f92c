package com.galbevel.jira.plugin.pdfview.model;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Constant names are what PdfViewAo stores, so renaming one breaks decoding of stored views.
 * Declaration order is the order of decoded sets and therefore of encoded strings.
 */
public enum PdfViewContext {
    
    /**
     * Visible in the issue view only.
     */
    SINGLE_ISSUE_VIEW("Single Issue View", "Single Issue"),
    
    /**
     * Visible just in the issue navigator.
     */
    ISSUE_NAVIGATOR("Issue Navigator", "Issue Navigator"),
    
    /**
     * Visible just on dashboards.
     */
    DASHBOARD("Dashboard", "Dashboard"),
    
    /**
     * Visible just on JIRA Agile boards.
     */
    JIRA_AGILE_BOARD("JIRA Agile Board", "Agile Board"),
    
    /**
     * Visible just on JIRA Agile backlogs.
     */
    JIRA_AGILE_BACKLOG("JIRA Agile Backlog", "Agile Backlog"),
    
    /**
     * Visible just inside JIRA Service Desk views.
     */
    JIRA_SERVICE_DESK("JIRA Service Desk", "Service Desk"),
    
    /**
     * Visible just inside tempo timesheets.
     */
    TEMPO("Tempo Timesheet", "Tempo Timesheet");
    
    private String name;
    private String shortName;
    
    private PdfViewContext(String name, String shortName) {
        this.name = name;
        this.shortName = shortName;
    }
    
    public static class CaseInsensitiveQueryParam {
        
        private final PdfViewContext context;
        
        /**
         * Upper-cases the input so "dashboard" matches DASHBOARD; null, like any unknown name,
         * makes valueOf throw IllegalArgumentException.
         */
        public static CaseInsensitiveQueryParam fromString(String s) {
            return new CaseInsensitiveQueryParam(
                    PdfViewContext.valueOf(StringUtils.defaultString(s, "").toUpperCase()));
        }
        
        private CaseInsensitiveQueryParam(PdfViewContext context) {
            this.context = context;
        }
        
        public PdfViewContext getContext() {
            return context;
        }
    }
    
    /**
     * Duplicates collapse and the result follows declaration order, because it is a TreeSet; one
     * unknown name fails the whole call.
     */
    public static Set<PdfViewContext> valueOf(Collection<String> names) {
        Set<PdfViewContext> result = new TreeSet<PdfViewContext>();
        
        for (String name : names) {
            result.add(valueOf(name));
        }
        
        return result;
    }
    
    public String getName() {
        return name;
    }
    
    public String getShortName() {
        return shortName;
    }
}
