package com.galbevel.jira.plugin.commons.compatibility;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.component.IssueTableLayoutBean;
import com.atlassian.query.Query;

import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Collector;

/**
 * Helper for handling backwards compatibility between Jira versions.
 *
 * This wrapper uses reflection to abstract away Jira API differences between major versions (Jira 7 and newer vs Jira 6 and older).
 */
public interface JiraCompatibilityHelper {
    /**
     * Performs a version check of the platform and returns true if the major Jira version is lower than 7.
     *
     * @return boolean
     */
    boolean isJira6OrOlder();

    /**
     * Return the user class supported by this Jira version.
     *
     * If this is Jira 6 or older, return com.atlassian.crowd.embedded.api.User, otherwise return com.atlassian.jira.user.ApplicationUser.
     */
    Class<?> getUserClass();

    /**
     * Returns the legacy type object of a ApplicationUser wrapper.
     * If jira version is &lt; 7, this will return com.atlassian.crowd.embedded.api.User,
     * otherwise it will return ApplicationUser (the same object).
     * @param user
     * @return object
     */
    Object denormalizeUserObject(ApplicationUser user);

    /**
     * Sanitizes a given user object to a ApplicationUser wrapper.
     * If jira version is &lt; 7, this will return a wrapper for com.atlassian.crowd.embedded.api.User,
     * otherwise it will return ApplicationUser (the same object).
     * @param user
     * @return user
     */
    ApplicationUser normalizeUserObject(Object user);

    /**
     * Retrieves the list of all licensed application keys in Jira.
     *
     * @return set
     */
    Set<Object> getLicensedApplicationKeys();

    /**
     * Retrieves the license details for the given Jira application key.
     *
     * @param applicationKey
     * @return licenseDetails
     */
    LicenseDetails getLicenseDetails(Object applicationKey);

    /**
     * Retrieves the user limit from a license object
     *
     * @param licenseDetails
     * @param applicationKey - will be ignored in case of Jira6.
     * @return user limit
     */
    int getLicenseUserLimit(LicenseDetails licenseDetails, Object applicationKey);

    /**
     * Checks whether this is an unlimited number of users license
     * @param licenseDetails
     * @param applicationKey - will be ignored in case of Jira6.
     */
    boolean isUnlimitedUserLicense(LicenseDetails licenseDetails, Object applicationKey);

    /**
     * Searches for issues via a JQL search query.
     *
     * @param user
     * @param query
     * @param pagerFilter
     * @return SearchResults
     */
    SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter);

    /**
     * Searches via a JQL search query against a Collector.
     *
     * @param query
     * @param user
     * @param collector
     */
    void search(Query query, ApplicationUser user, Collector collector);

    /**
     * Counts all issues matching the given JQL query.
     *
     * @param user
     * @param query
     * @return long
     */
    long searchCount(ApplicationUser user, Query query);

    /**
     * Converts a Query object to its JQL query string representation.
     * @param user
     * @param query
     * @return JQL query string
     */
    String getQueryString(ApplicationUser user, Query query);

    /**
     * Retrieves the list of issues from a given SearchResults object.
     *
     * @param searchResults to retrieve issues from
     * @return list of issues
     */
    List<Issue> getIssues(SearchResults searchResults);

    /**
     * Generates a table of issues with the specified layout as HTML.
     *
     * @param layout
     * @param issues
     * @return HTML
     */
    String getIssueTableWebComponentHtml(IssueTableLayoutBean layout, List<Issue> issues);
}
