// Stand-in of Jira's number tool for templates: formats numbers.
package com.atlassian.jira.util.velocity;

import java.text.NumberFormat;

public class NumberTool {
    public String format(Object number) {
        return number instanceof Number ? NumberFormat.getInstance().format(number) : null;
    }
}
