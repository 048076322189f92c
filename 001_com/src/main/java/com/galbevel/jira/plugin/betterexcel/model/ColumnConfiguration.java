/*
 * Three column-configuration choices; fromString upper-cases the text before the enum lookup.
 */
package com.galbevel.jira.plugin.betterexcel.model;

public enum ColumnConfiguration {
    
  USER, FILTER, SYSTEM;

    public static ColumnConfiguration fromString(String name) {
        return valueOf(name.toUpperCase());
    }

}
