// Stand-in of Jira's chart helper: turns a gadget's "filter-<id>" or "project-<id>" into the search it charts, for the current user.
package com.atlassian.jira.charts.util;

import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Map;

import jirahost.JiraData;

public class ChartUtils {
    private final JiraAuthenticationContext authenticationContext = new JiraAuthenticationContext();
    private final SearchRequestService searchRequestService = new SearchRequestService();

    /**
     * The saved filter of "filter-<id>" (also put into params as "searchRequest"), or a search for
     * "project = <key>" of "project-<id>" (the project put into params as "project"); null when the
     * reference names neither or the current user may not see the filter or browse the project.
     */
    public SearchRequest retrieveOrMakeSearchRequest(String projectOrFilterId, Map<String, Object> params) {
        ApplicationUser user = authenticationContext.getUser();
        String id = projectOrFilterId.substring(projectOrFilterId.indexOf('-') + 1);
        if (projectOrFilterId.startsWith("filter-") && id.matches("\\d+")) {
            SearchRequest filter = searchRequestService.getFilter(new JiraServiceContextImpl(user), Long.parseLong(id));
            if (filter != null) {
                params.put("searchRequest", filter);
            }
            return filter;
        }
        if (projectOrFilterId.startsWith("project-")) {
            JiraData data = JiraData.get();
            Project project = data.project(id);
            if (project != null && data.canBrowse(user, project)) {
                params.put("project", project);
                return new SearchRequest(JqlQueryBuilder.newBuilder().where().project(project.getKey()).buildQuery());
            }
        }
        return null;
    }
}
