// Stand-in of the licence error kinds that a licence reports.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    USER_MISMATCH,
    VERSION_MISMATCH
}
