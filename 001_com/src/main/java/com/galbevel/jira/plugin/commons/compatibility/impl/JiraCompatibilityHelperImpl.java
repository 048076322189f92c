/*
 * Bridges two shapes of the Jira API at runtime: isJira6OrOlder reads the major build version, and
 * most methods either branch on it or look up the right method by reflection using the type
 * returned by getUserClass. Before any reflective SearchService or SearchProvider call, the
 * ApplicationUser is passed through denormalizeUserObject and cast to that same class, so the
 * argument matches the parameter type the lookup found. Other methods try one method or class name
 * and fall back to a second. No state is kept beyond the injected services, and the version is
 * read again on every call.
 */
package com.galbevel.jira.plugin.commons.compatibility.impl;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.fugue.Option;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.jira.web.component.IssueTableLayoutBean;
import com.atlassian.jira.web.component.IssueTableWebComponent;
import com.atlassian.query.Query;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.search.Collector;
import org.springframework.util.ReflectionUtils;

/**
 * Reflection-based implementation of the JiraCompatibilityHelper interface.
 */
public class JiraCompatibilityHelperImpl implements JiraCompatibilityHelper {
    private static Logger log = Logger.getLogger(JiraCompatibilityHelperImpl.class);
    /**
     * Loaded by name through loadLegacyUserClass instead of being referenced as a type, so this
     * class compiles without that type present.
     */
    private static final String LEGACY_USER_CLASS_NAME = "com.atlassian.crowd.embedded.api.User";
    private BuildUtilsInfo buildUtilsInfo;
    private JiraLicenseManager jiraLicenseManager;
    private SearchProvider searchProvider;
    private SearchService searchService;
    private UserManager userManager;

    public JiraCompatibilityHelperImpl(BuildUtilsInfo buildUtilsInfo, JiraLicenseManager jiraLicenseManager, SearchProvider searchProvider, SearchService searchService, UserManager userManager) {
        this.buildUtilsInfo = buildUtilsInfo;
        this.jiraLicenseManager = jiraLicenseManager;
        this.searchProvider = searchProvider;
        this.searchService = searchService;
        this.userManager = userManager;
    }

    @Override
    public boolean isJira6OrOlder() {
        // The first element is the major version: for example {6, 4, 14} gives 6, which is below
        // 7, so the result is true, while {8, 0, 0} gives false.
        int[] versionNumbers = buildUtilsInfo.getVersionNumbers();
        int mainVersion = versionNumbers[0];
        return mainVersion < 7;
    }

    @Override
    public Object denormalizeUserObject(ApplicationUser user) {
        // Only a non-null user on Jira 6 or older is exchanged; null, or any user on newer
        // versions, comes back as the same reference.
        if (user != null && isLegacyUserApi()) {
            try {
                Class<?> userClass = loadLegacyUserClass();
                // UserManager.getUser(String) is found by reflection and called with the user's
                // name, and the result is cast to the legacy class; any failure, including a
                // failed cast, is rethrown unchecked.
                Method getUser = UserManager.class.getMethod("getUser", String.class);
                return userClass.cast(ReflectionUtils.invokeMethod(getUser, userManager, user.getName()));
            } catch (Exception e) {
                throw new RuntimeException("Failed to denormalize user object", e);
            }
        }

        return user;
    }

    @Override
    public ApplicationUser normalizeUserObject(Object user) {
        if (user == null) {
            return null;
        }

        // An ApplicationUser is returned as is, so on newer versions no reflection happens for the
        // usual input.
        if (user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }

        // A legacy user is turned back into an ApplicationUser by reading its name reflectively
        // and looking it up by name. If the legacy class cannot be loaded, the RuntimeException
        // from loadLegacyUserClass surfaces here before the unknown-class IllegalArgumentException
        // can be reached.
        if (loadLegacyUserClass().isInstance(user)) {
            Class legacyUserClass = loadLegacyUserClass();
            Method getName = ReflectionUtils.findMethod(legacyUserClass, "getName");
            String name = (String) ReflectionUtils.invokeMethod(getName, user);
            return userManager.getUserByName(name);
        }

        throw new IllegalArgumentException("User object has an unknown class");
    }

    private boolean isLegacyUserApi() {
        return this.isJira6OrOlder();
    }

    @Override
    public Class<?> getUserClass() {
        // This class is the parameter type used by the reflective search, searchCount and
        // getQueryString lookups.
        return this.isLegacyUserApi() ? loadLegacyUserClass() : ApplicationUser.class;
    }

    private Class<?> loadLegacyUserClass() {
        try {
            // Resolved relative to this class's class loader; ClassNotFoundException is wrapped so
            // callers need no checked handling.
            return ClassLoaderUtils.loadClass(LEGACY_USER_CLASS_NAME, getClass());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<Object> getLicensedApplicationKeys() {
        try {
            // Any RuntimeException from the lookup or the call is logged, and an empty set is
            // returned, so callers simply iterate over nothing.
            Method getAllLicensedApplicationKeys = ReflectionUtils.findMethod(JiraLicenseManager.class, "getAllLicensedApplicationKeys");

            return (Set<Object>) ReflectionUtils.invokeMethod(getAllLicensedApplicationKeys, jiraLicenseManager);
        } catch (RuntimeException e) {
            log.error("An error occurred while retrieving the list of licensed applications", e);
            return Collections.emptySet();
        }
    }

    @Override
    public LicenseDetails getLicenseDetails(Object applicationKey) {
        // On Jira 6 the no-argument getLicense returns the single LicenseDetails, and
        // applicationKey is ignored.
        if (isJira6OrOlder()) {
            Method getLicense = ReflectionUtils.findMethod(JiraLicenseManager.class, "getLicense");
            return(LicenseDetails) ReflectionUtils.invokeMethod(getLicense, jiraLicenseManager);
        }

        try {
            Method getLicense = ReflectionUtils.findMethod(JiraLicenseManager.class, "getLicense", loadApplicationKeyClass());
            // Newer versions return a fugue Option; an undefined Option becomes null, as does a
            // missing ApplicationKey class, which is caught below.
            Option<LicenseDetails> licenseDetailsOption = (Option<LicenseDetails>) ReflectionUtils.invokeMethod(getLicense, jiraLicenseManager, applicationKey);

            return licenseDetailsOption.isDefined() ? licenseDetailsOption.get() : null;
        }
        catch (ReflectiveOperationException e) {
            log.error("An error occurred while retrieving license details", e);
            return null;
        }
    }

    @Override
    public int getLicenseUserLimit(LicenseDetails licenseDetails, Object applicationKey) {
        if (isLegacyUserApi()) {
            // Legacy path: the limit comes straight from LicenseDetails, and applicationKey is
            // ignored.
            Method getMaximumNumberOfUsers = ReflectionUtils.findMethod(LicenseDetails.class, "getMaximumNumberOfUsers");

            return (Integer) ReflectionUtils.invokeMethod(getMaximumNumberOfUsers, licenseDetails);
        }

        return getUserLimitForJira7(licenseDetails, applicationKey);
    }

    /**
     * Walks LicenseDetails.getLicensedApplications() and then
     * LicensedApplications.getUserLimit(ApplicationKey). A missing class is logged and yields 0,
     * but a key that is not an ApplicationKey fails the cast with an uncaught ClassCastException.
     */
    private int getUserLimitForJira7(LicenseDetails licenseDetails, Object applicationKey) {
        try {
            // LicenseDetails.getLicensedApplications().getUserLimit(applicationKey)
            Method getLicensedApplications = ReflectionUtils.findMethod(LicenseDetails.class, "getLicensedApplications");
            Object licensedApplications = ReflectionUtils.invokeMethod(getLicensedApplications, licenseDetails);

            Class<?> licensedApplicationsClass = ClassLoaderUtils.loadClass("com.atlassian.jira.license.LicensedApplications", getClass());
            Class<?> applicationKeyClass = loadApplicationKeyClass();

            Method getUserLimit = ReflectionUtils.findMethod(licensedApplicationsClass, "getUserLimit", applicationKeyClass);
            return (Integer) ReflectionUtils.invokeMethod(getUserLimit, licensedApplications, applicationKeyClass.cast(applicationKey));
        }
        catch (ReflectiveOperationException e) {
            log.error("An error occurred while retrieving user limit", e);
            return 0;
        }
    }

    @Override
    public boolean isUnlimitedUserLicense(LicenseDetails licenseDetails, Object applicationKey) {
        if (isLegacyUserApi()) {
            Method isUnlimitedNumberOfUsers = ReflectionUtils.findMethod(LicenseDetails.class, "isUnlimitedNumberOfUsers");

            return (Boolean) ReflectionUtils.invokeMethod(isUnlimitedNumberOfUsers, licenseDetails);
        }

        // Newer path: the static UNLIMITED_USERS constant is read reflectively (null target,
        // because the field is static) and compared with the per-application user limit.
        Class<?> licensePropertiesConstants;
        try {
            licensePropertiesConstants = ClassLoaderUtils.loadClass("com.atlassian.extras.common.LicensePropertiesConstants", getClass());
        } catch (ClassNotFoundException e) {
            log.error("An error occurred while retrieving license properties constants", e);
            throw new RuntimeException(e);
        }

        Field unlimitedUsers = ReflectionUtils.findField(licensePropertiesConstants, "UNLIMITED_USERS");

        Integer unlimitedUsersValue = (Integer) ReflectionUtils.getField(unlimitedUsers, null);

        // The Integer is unboxed here, so this is a numeric comparison, not a reference
        // comparison.
        return getUserLimitForJira7(licenseDetails, applicationKey) == unlimitedUsersValue;
    }

    private Class<?> loadApplicationKeyClass() throws ClassNotFoundException {
        return ClassLoaderUtils.loadClass("com.atlassian.application.api.ApplicationKey", getClass());
    }

    @Override
    public SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) {
        Class<?> userClass = getUserClass();
        // The three-argument SearchService.search is looked up with the version's user type, so
        // the same call works with either user API.
        Method search = ReflectionUtils.findMethod(SearchService.class, "search", new Class[]{userClass, Query.class, PagerFilter.class});

        return (SearchResults) ReflectionUtils.invokeMethod(search, searchService, userClass.cast(denormalizeUserObject(user)), query, pagerFilter);
    }

    @Override
    public void search(Query query, ApplicationUser user, Collector collector) {
        Object denormalizedUser = denormalizeUserObject(user);
        Class<?> userClass = getUserClass();

        // The first choice is SearchProvider.search(Query, user, Collector). When that method is
        // absent, findMethod returns null and the else branch is taken.
        Method search = ReflectionUtils.findMethod(SearchProvider.class, "search", new Class[]{Query.class, userClass, Collector.class});
        if (search != null) {
            ReflectionUtils.invokeMethod(search, searchProvider, query, userClass.cast(denormalizedUser), collector);
        }
        else {
            Class<?> searchQueryClass;
            try {
                searchQueryClass = Class.forName("com.atlassian.jira.issue.search.SearchQuery");
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            // Fallback: a SearchQuery is built through its static create(Query, user) method,
            // which is why the target is null, and is then passed to search(SearchQuery,
            // Collector).
            Method create = ReflectionUtils.findMethod(searchQueryClass, "create", Query.class, userClass);
            Object searchQuery = ReflectionUtils.invokeMethod(create, null, query, userClass.cast(denormalizedUser));

            search = ReflectionUtils.findMethod(SearchProvider.class, "search", searchQueryClass, Collector.class);

            ReflectionUtils.invokeMethod(search, searchProvider, searchQuery, collector);
        }
    }

    @Override
    public long searchCount(ApplicationUser user, Query query) {
        Class<?> userClass = getUserClass();
        // Same pattern as search: the method is resolved with the version's user type, and the
        // result is unboxed from Long.
        Method searchCount = ReflectionUtils.findMethod(SearchService.class, "searchCount", new Class[]{userClass, Query.class});

        return (Long) ReflectionUtils.invokeMethod(searchCount, searchService, userClass.cast(denormalizeUserObject(user)), query);
    }

    @Override
    public String getQueryString(ApplicationUser user, Query query) {
        Class<?> userClass = getUserClass();
        Method getQueryString = ReflectionUtils.findMethod(SearchService.class, "getQueryString", new Class[]{userClass, Query.class});

        return (String) ReflectionUtils.invokeMethod(getQueryString, searchService, userClass.cast(denormalizeUserObject(user)), query);
    }

    @Override
    public List<Issue> getIssues(SearchResults searchResults) {
        // getResults is tried first and getIssues second; a null searchResults gives an empty list
        // rather than an exception.
        if (searchResults != null) {
            Method getter = ReflectionUtils.findMethod(SearchResults.class, "getResults");
            if (getter == null) {
                getter = ReflectionUtils.findMethod(SearchResults.class, "getIssues");
            }
            return (List<Issue>) ReflectionUtils.invokeMethod(getter, searchResults);
        }

        return Collections.emptyList();
    }

    @Override
    public String getIssueTableWebComponentHtml(IssueTableLayoutBean layout, List<Issue> issues) {
        IssueTableWebComponent issueTableWebComponent = new IssueTableWebComponent();

        Class<?> pagerClass;
        try {
            // The pager parameter type is resolved by name, trying Pager first and IssuePager
            // second; if neither exists, a RuntimeException is thrown.
            pagerClass = Class.forName("com.atlassian.jira.web.component.Pager");
        }
        catch (Exception ex) {
            try {
                pagerClass = Class.forName("com.atlassian.jira.web.component.IssuePager");
            }
            catch (ClassNotFoundException ex2) {
                throw new RuntimeException(ex2);
            }
        }

        StringWriter writer = new StringWriter();
        // asHtml is called with a null pager and a null Long, and the markup it writes into the
        // StringWriter is returned as the result.
        Method asHtml = ReflectionUtils.findMethod(IssueTableWebComponent.class, "asHtml", Writer.class, IssueTableLayoutBean.class, List.class, pagerClass, Long.class);
        ReflectionUtils.invokeMethod(asHtml, issueTableWebComponent, writer, layout, issues, null, null);

        return writer.toString();
    }
}
