/*
 * Describes XLS_VIEW as it stands during the version 1 upgrade: the current columns plus the old
 * type column, so the migration task can read each row's type and write its contexts in one pass.
 * Package-private visibility keeps it within this upgrade package.
 */
package com.galbevel.jira.plugin.betterexcel.model.ao.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("XLS_VIEW")
interface XlsViewAo extends Entity {

    @NotNull
    @StringLength(255)
    String getName();

    void setName(String value);

    int getIndex();

    void setIndex(int value);

    XlsViewType getType();

    void setType(XlsViewType value);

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
