/*
 * Lists the places where a view can be offered, each with a long and a short display label.
 */
package com.galbevel.jira.plugin.betterexcel.model;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public enum XlsViewContext {

    SINGLE_ISSUE_VIEW("Single Issue View", "Single Issue"),
    ISSUE_NAVIGATOR("Issue Navigator", "Issue Navigator"),
    JIRA_AGILE_BOARD("Board (in Jira Software)", "Board"),
    JIRA_AGILE_BACKLOG("Backlog (in Jira Software)", "Backlog"),
    JIRA_SERVICE_DESK("Service Desk (in Jira Service Desk)", "Service Desk"),
    STRUCTURE("Structure", "Structure"),
    TEMPO("Tempo Timesheet", "Tempo Timesheet");

    private String name;
    private String shortName;

    private XlsViewContext(String name, String shortName) {
      this.name = name;
      this.shortName = shortName;
    }
    
    /**
     * Upper-cases first, so "structure" gives STRUCTURE; an unknown name throws
     * IllegalArgumentException.
     */
    public static XlsViewContext fromString(String name) {
        return valueOf(name.toUpperCase());
    }
    
    /**
     * Looks up each name exactly as given, without upper-casing. The TreeSet collapses duplicates
     * and iterates in declaration order.
     */
    public static Set<XlsViewContext> valueOf(Collection<String> names)
    {
      Set<XlsViewContext> result = new TreeSet<>();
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
