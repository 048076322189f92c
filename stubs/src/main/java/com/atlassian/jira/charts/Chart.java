// Stand-in of Jira's chart: the file name of a drawn chart under <jira home>/caches/charts and the data behind it.
package com.atlassian.jira.charts;

import java.util.Map;

public class Chart {
    private final String location;
    private final Map<String, Object> parameters;

    public Chart(String location, Map<String, Object> parameters) {
        this.location = location;
        this.parameters = parameters;
    }

    /** The PNG's file name, relative to <jira home>/caches/charts. */
    public String getLocation() {
        return location;
    }

    /** "completeDataset": the dataset drawn. */
    public Map<String, Object> getParameters() {
        return parameters;
    }
}
