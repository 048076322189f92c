// Stand-in of Jira's licence details: a plain type, as no licence is ever installed.
package com.atlassian.jira.license;

public class LicenseDetails {
}
