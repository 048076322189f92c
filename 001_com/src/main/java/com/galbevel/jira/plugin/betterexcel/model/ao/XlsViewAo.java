/*
 * Declares the current XLS_VIEW table that XlsView.fromAo reads. The contexts column holds the
 * comma-joined names written by XlsView.encodeContexts. The group and user columns hold delimited
 * lists that ModelUtils splits. The name is required and limited to 255 characters.
 */
package com.galbevel.jira.plugin.betterexcel.model.ao;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("XLS_VIEW")
public interface XlsViewAo extends Entity {

    @NotNull
    @StringLength(255)
    String getName();

    void setName(String value);

    int getIndex();

    void setIndex(int value);

    String getContexts();

    void setContexts(String value);
    
    @StringLength(-1)
    String getDescription();

    void setDescription(String value);

    @StringLength(255)
    String getTemplateName();

    void setTemplateName(String value);

    @StringLength(-1)
    String getVisibleForGroups();

    void setVisibleForGroups(String value);

    @StringLength(-1)
    String getVisibleForUsers();

    void setVisibleForUsers(String value);

    @StringLength(-1)
    String getVisibleForJql();

    void setVisibleForJql(String value);

}
