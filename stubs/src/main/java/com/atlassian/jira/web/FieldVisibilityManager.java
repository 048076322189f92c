// Stand-in of Jira's field visibility manager: handed to the templates and the 2D statistics renderer, which call nothing on it.
package com.atlassian.jira.web;

public class FieldVisibilityManager {
}
