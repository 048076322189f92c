package com.galbevel.jira.plugin.commons.compatibility;

import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

/**
 * Hides API differences between JIRA 6 and 7+. Implementations choose their behaviour from the
 * running version. User objects should go through normalizeUserObject/denormalizeUserObject
 * instead of being cast directly. Application keys are typed Object, so callers need no
 * compile-time reference to a key class.
 */
public interface JiraCompatibilityHelper {

    /**
     * Returns true if the current version of JIRA is at most 6.x.x or false otherwise
     */
    boolean isJira6OrOlder();

    /**
     * Returns the <code>User</code> or <code>ApplicationUser</code> depending on the running JIRA version
     */
    Class<?> getUserClass();

    /**
     * Creates a <code>User</code> or <code>ApplicationUser</code> object depending on the running JIRA version
     *
     * @param user the user to be converted
     * @return the converted user
     */
    Object denormalizeUserObject(ApplicationUser user);

    /**
     * Extracts an <code>ApplicationUser</code> instance from the passed User object
     *
     * @param user the user instance to be converted
     * @return the <code>ApplicationUser</code> instance
     */
    ApplicationUser normalizeUserObject(Object user);

    /**
     * Retrieves the licensed applications.
     *
     * @return The set of licensed applications
     */
    Set<Object> getLicensedApplicationKeys();

    /**
     * Retrieves the licensed details for the provided application key
     *
     * @param applicationKey The provided application key
     * @return the license details or null if there is no license for the applicationKey
     */
    LicenseDetails getLicenseDetails(Object applicationKey);

    /**
     * @param licenseDetails The provided license details
     * @param applicationKey   The provided application key
     * @return the number of users allowed by licenseDetails for the corresponding applicationKey.
     */
    int getLicenseUserLimit(LicenseDetails licenseDetails, Object applicationKey);

    /**
     * Checks if it is unlimited user license for the provided application key.
     *
     * @param licenseDetails The provided license details
     * @param applicationKey   The provided application key
     * @return true if the license for the applicationKey allows for unlimited number of users
     */
    boolean isUnlimitedUserLicense(LicenseDetails licenseDetails, Object applicationKey);

}
