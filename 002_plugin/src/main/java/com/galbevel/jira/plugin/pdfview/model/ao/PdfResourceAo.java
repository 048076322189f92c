/*
 * Declares the Active Objects entity for table PDF_RESOURCE. It has a required name of up to 255
 * characters, unbounded description and content text, and a required last-updated timestamp.
 * Preload makes all columns load with each fetched row.
 */
package com.galbevel.jira.plugin.pdfview.model.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("PDF_RESOURCE")
@Preload
public interface PdfResourceAo extends Entity {
    
    @NotNull
    @StringLength(255)
    public String getName();
    public void setName(String name);
    
    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);

    @StringLength(StringLength.UNLIMITED)
    public String getContent();
    public void setContent(String content);
    
    @NotNull
    public Date getUpdated();
    public void setUpdated(Date updated);
    
}
