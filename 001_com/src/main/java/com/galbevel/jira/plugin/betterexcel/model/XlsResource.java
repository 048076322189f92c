package com.galbevel.jira.plugin.betterexcel.model;

import com.galbevel.jira.plugin.betterexcel.model.ao.XlsResourceAo;

import java.util.Date;

/**
 * Holds a resource's name, description, content and update time, read from a stored row. It has
 * no setters.
 */
public class XlsResource {

    private int id;
    private String name;
    private String description;
    private String content;
    private Date updated;

    /**
     * Gives null for a null row, so a lookup that found nothing stays null for the caller to check.
     */
    public static XlsResource fromAo(XlsResourceAo ao) {
        if (ao == null) {
            return null;
        }
        return new XlsResource(ao.getID(), ao.getName(), ao.getDescription(), ao.getContent(), ao.getUpdated());
    }

    private XlsResource(int id, String name, String description, String content, Date updated) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.content = content;
        this.updated = updated;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public Date getUpdated() {
        return updated;
    }

}
