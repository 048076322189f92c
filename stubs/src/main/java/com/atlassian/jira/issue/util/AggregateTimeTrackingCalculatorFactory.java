// Stand-in of Jira's aggregate time tracking calculator factory, passed to template issues.
package com.atlassian.jira.issue.util;

public class AggregateTimeTrackingCalculatorFactory {
}
