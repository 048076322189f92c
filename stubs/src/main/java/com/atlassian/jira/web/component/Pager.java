// Stand-in of Jira's issue table pager: the type of the pager argument of the issue table (callers pass none).
package com.atlassian.jira.web.component;

public interface Pager {
}
