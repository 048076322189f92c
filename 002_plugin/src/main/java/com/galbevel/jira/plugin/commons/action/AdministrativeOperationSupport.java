package com.galbevel.jira.plugin.commons.action;

import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.action.JiraWebActionSupport;

/**
 * An administrative action which can be only executed by administrators.
 */
public abstract class AdministrativeOperationSupport extends JiraWebActionSupport
{
    /**
     * True only when the current user holds the global ADMINISTER permission.
     */
    public boolean canUserAdminister()
    {
        return hasPermission(Permissions.ADMINISTER);
    }
}
