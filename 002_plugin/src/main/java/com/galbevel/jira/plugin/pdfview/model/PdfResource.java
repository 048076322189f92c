package com.galbevel.jira.plugin.pdfview.model;

import com.galbevel.jira.plugin.pdfview.model.ao.PdfResourceAo;

import java.util.Date;

/**
 * Holds a resource's name, description, content and update time, read from a stored row. It has
 * no setters.
 */
public class PdfResource {

    private int id;
    private String name;
    private String description;
    private String content;
    private Date updated;

    /**
     * Gives null for a null row, so a lookup that found nothing stays null for the caller to check.
     */
    public static PdfResource fromAo(PdfResourceAo ao) {
        if (ao == null) {
            return null;
        }
        return new PdfResource(ao.getID(), ao.getName(), ao.getDescription(), ao.getContent(), ao.getUpdated());
    }

    private PdfResource(int id, String name, String description, String content, Date updated) {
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
