// Stand-in of Jira's licence manager: a plain type that holds no licence.
package com.atlassian.jira.license;

public class JiraLicenseManager {
}
