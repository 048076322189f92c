/*
 * Declares the current Active Objects entity for table PDF_VIEW, which PdfView.fromAo turns into a
 * model object. The name is required and capped at 255 characters, and the description and the
 * group, user and JQL visibility fields are unbounded text.
 */
package com.galbevel.jira.plugin.pdfview.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("PDF_VIEW")
@Preload
public interface PdfViewAo extends Entity {

    @NotNull
    @StringLength(255)
    public String getName();
    public void setName(String name);
    
    /**
     * Used as the first sort key in PdfViewComparator.
     */
    public int getIndex();
    public void setIndex(int index);    
    
    /**
     * Contexts this view is visible in encoded as a comma separated list of enum constant names
     * (defined in PdfViewContext)
     */
    public String getContexts();
    /**
     * Written with PdfView.encodeContexts and read with PdfView.decodeContexts. A null or blank
     * value makes the view visible in no context.
     */
    public void setContexts(String contexts);
    
    @StringLength(StringLength.UNLIMITED)
    public String getDescription();
    public void setDescription(String description);
    
    @StringLength(255)
    public String getTemplateName();
    public void setTemplateName(String templateName);
    
    @StringLength(StringLength.UNLIMITED)
    public String getVisibleForGroups();
    public void setVisibleForGroups(String visibleForGroups);

    @StringLength(StringLength.UNLIMITED)
    public String getVisibleForUsers();
    public void setVisibleForUsers(String visibleForUsers);
    
    @StringLength(StringLength.UNLIMITED)
    public String getVisibleForJql();
    public void setVisibleForJql(String visibleForJql);

}
