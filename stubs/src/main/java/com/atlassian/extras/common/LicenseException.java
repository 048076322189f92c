// Stand-in of the licence reading error.
package com.atlassian.extras.common;

public class LicenseException extends RuntimeException {
    public LicenseException(String message) {
        super(message);
    }
}
