/*
 * Maps the PDF_VIEW table including the type column, so that the upgrade task in this package can
 * read each row's PdfViewType and write its contexts. It is package-private, which keeps this
 * shape inside the migration package.
 */
package com.galbevel.jira.plugin.pdfview.model.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("PDF_VIEW")
@Preload
interface PdfViewAo extends Entity {
    
    @NotNull
    @StringLength(255)
    public String getName();
    public void setName(String name);
    
    public int getIndex();
    public void setIndex(int index);    
    
    /**
     * The migration reads this value to choose the contexts. The entity in the model.ao package
     * declares no such column.
     */
    public PdfViewType getType();
    public void setType(PdfViewType type);

    /**
     * Contexts this view is visible in encoded as a comma separated list of
     * enum constant names (defined in PdfViewContext)
     */
    public String getContexts();
    /**
     * The migration fills this with a comma-separated list of context names produced by
     * PdfView.encodeContexts, the same format the current entity reads.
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
