package com.galbevel.jira.plugin.commons.compatibility.impl;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.fugue.Option;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.galbevel.jira.plugin.commons.compatibility.JiraCompatibilityHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.util.ReflectionUtils;

/**
 * Methods that exist on only one JIRA generation are looked up and called by reflection. The
 * legacy user class is also loaded by name. This lets the class link against either API.
 */
public class JiraCompatibilityHelperImpl implements JiraCompatibilityHelper {

    private static Logger log = Logger.getLogger(JiraCompatibilityHelperImpl.class);

    private static final String LEGACY_USER_CLASS_NAME = "com.atlassian.crowd.embedded.api.User";

    private BuildUtilsInfo buildUtilsInfo;
    private JiraLicenseManager jiraLicenseManager;
    private UserManager userManager;

    public JiraCompatibilityHelperImpl(BuildUtilsInfo buildUtilsInfo,
                                       JiraLicenseManager jiraLicenseManager,
                                       UserManager userManager) {
        this.buildUtilsInfo = buildUtilsInfo;
        this.jiraLicenseManager = jiraLicenseManager;
        this.userManager = userManager;
    }

    @Override
    public boolean isJira6OrOlder() {
        int[] versionNumbers = buildUtilsInfo.getVersionNumbers();

        // Only the major number decides. For example, {6, 4, 12} gives 6, so the method returns
        // true; {7, 0, 0} returns false.
        int mainVersion = versionNumbers[0];

        return mainVersion < 7;
    }

    @Override
    public Object denormalizeUserObject(ApplicationUser user) {
        if (isLegacyUserApi()) {
            try {
                Class<?> userClass = loadLegacyUserClass();
                // getUser(String) is looked up reflectively and its result is cast to the legacy
                // User class. Any failure, including a missing method or class, surfaces as a
                // RuntimeException.
                Method getUser = UserManager.class.getMethod("getUser", String.class);

                return userClass
                        .cast(ReflectionUtils.invokeMethod(getUser, userManager, user.getName()));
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

        // ApplicationUser is checked first, so on 7+ an ApplicationUser never causes the legacy
        // class to be loaded.
        if (user instanceof ApplicationUser) {
            return (ApplicationUser) user;
        }

        if (loadLegacyUserClass().isInstance(user)) {
            Class<?> legacyUserClass = loadLegacyUserClass();

            Method getName = ReflectionUtils.findMethod(legacyUserClass, "getName");
            // Legacy users are mapped back by user name, so the result is whatever userManager
            // holds under that name.
            String name = (String) ReflectionUtils.invokeMethod(getName, user);

            return userManager.getUserByName(name);
        }

        throw new IllegalArgumentException("User object has an unknown class");
    }

    private boolean isLegacyUserApi() {
        return isJira6OrOlder();
    }

    @Override
    public Class<?> getUserClass() {
        return isLegacyUserApi() ?
                loadLegacyUserClass() : ApplicationUser.class;
    }

    private Class<?> loadLegacyUserClass() {
        try {
            return ClassLoaderUtils.loadClass(LEGACY_USER_CLASS_NAME, getClass());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<Object> getLicensedApplicationKeys() {
        try {
            Method getAllLicensedApplicationKeys = ReflectionUtils.findMethod(
                    JiraLicenseManager.class, "getAllLicensedApplicationKeys");

            //noinspection unchecked
            return (Set) ReflectionUtils.invokeMethod(getAllLicensedApplicationKeys, jiraLicenseManager);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught here. Any failure yields an empty set instead of
            // propagating.
            log.error("An error occurred while retrieving the list of licensed applications", e);

            return Collections.emptySet();
        }
    }

    @Override
    public LicenseDetails getLicenseDetails(Object applicationKey) {
        // Legacy versions have a single license, so applicationKey is ignored on this path.
        if (isJira6OrOlder()) {
            Method getLicense = ReflectionUtils.findMethod(JiraLicenseManager.class, "getLicense");

            return (LicenseDetails) ReflectionUtils.invokeMethod(getLicense, jiraLicenseManager);
        } else {
            try {
                Method getLicense = ReflectionUtils.findMethod(JiraLicenseManager.class, "getLicense", loadApplicationKeyClass());

                @SuppressWarnings("unchecked")
                Option<LicenseDetails> licenseDetailsOption =
                        (Option<LicenseDetails>) ReflectionUtils.invokeMethod(getLicense, jiraLicenseManager, applicationKey);

                // An undefined Option becomes null, as the interface contract states.
                return licenseDetailsOption.isDefined() ? licenseDetailsOption.get() : null;
            } catch (ReflectiveOperationException e) {
                log.error("An error occurred while retrieving license details", e);

                return null;
            }
        }
    }

    @Override
    public int getLicenseUserLimit(LicenseDetails licenseDetails, Object applicationKey) {
        if (isLegacyUserApi()) {
            Method getMaximumNumberOfUsers = ReflectionUtils.findMethod(LicenseDetails.class, "getMaximumNumberOfUsers");

            // The boxed Integer from the reflective call is unboxed here.
            return (int) ReflectionUtils.invokeMethod(getMaximumNumberOfUsers, licenseDetails);
        } else {
            return getUserLimitForJira7(licenseDetails, applicationKey);
        }
    }

    private int getUserLimitForJira7(LicenseDetails licenseDetails, Object applicationKey) {
        try {
            Method getLicensedApplications = ReflectionUtils.findMethod(LicenseDetails.class, "getLicensedApplications");
            Object licensedApplications = ReflectionUtils.invokeMethod(getLicensedApplications, licenseDetails);

            Class<?> licensedApplicationsClass = ClassLoaderUtils.loadClass("com.atlassian.jira.license.LicensedApplications", getClass());
            Class<?> applicationKeyClass = loadApplicationKeyClass();

            Method getUserLimit = ReflectionUtils.findMethod(licensedApplicationsClass, "getUserLimit", applicationKeyClass);

            // The cast throws ClassCastException if applicationKey is not an ApplicationKey. That
            // exception is not caught below.
            return (int) ReflectionUtils.invokeMethod(getUserLimit, licensedApplications, applicationKeyClass.cast(applicationKey));
        } catch (ReflectiveOperationException e) {
            log.error("An error occurred while retrieving user limit", e);

            // A failure reports a limit of 0. isUnlimitedUserLicense therefore treats a failed
            // lookup as limited unless UNLIMITED_USERS is 0.
            return 0;
        }
    }

    @Override
    public boolean isUnlimitedUserLicense(LicenseDetails licenseDetails, Object applicationKey) {
        if (isLegacyUserApi()) {
            Method isUnlimitedNumberOfUsers = ReflectionUtils.findMethod(LicenseDetails.class, "isUnlimitedNumberOfUsers");

            return (boolean) ReflectionUtils.invokeMethod(isUnlimitedNumberOfUsers, licenseDetails);
        } else {
            Class<?> licensePropertiesConstants;
            try {
                licensePropertiesConstants = ClassLoaderUtils.loadClass("com.atlassian.extras.common.LicensePropertiesConstants", getClass());
            } catch (ClassNotFoundException e) {
                log.error("An error occurred while retrieving license properties constants", e);

                throw new RuntimeException(e);
            }

            Field unlimitedUsers = ReflectionUtils.findField(licensePropertiesConstants, "UNLIMITED_USERS");
            // UNLIMITED_USERS is a static field, hence the null target.
            Integer unlimitedUsersValue = (Integer) ReflectionUtils.getField(unlimitedUsers, null);

            return getUserLimitForJira7(licenseDetails, applicationKey) == unlimitedUsersValue;
        }
    }

    private Class<?> loadApplicationKeyClass() throws ClassNotFoundException {
        return ClassLoaderUtils.loadClass("com.atlassian.application.api.ApplicationKey", getClass());
    }

}
