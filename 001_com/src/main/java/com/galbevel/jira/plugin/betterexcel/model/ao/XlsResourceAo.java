/*
 * Declares the stored XLS_RESOURCE table. It has a required name of up to 255 characters, a
 * required update time, and description and content columns of unlimited length, all loaded
 * eagerly with each row.
 */
package com.galbevel.jira.plugin.betterexcel.model.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("XLS_RESOURCE")
public interface XlsResourceAo extends Entity {

    @NotNull
    @StringLength(255)
    String getName();

    void setName(String value);

    @StringLength(-1)
    String getDescription();

    void setDescription(String value);

    @StringLength(-1)
    String getContent();

    void setContent(String value);

    @NotNull
    Date getUpdated();

    void setUpdated(Date value);
}
