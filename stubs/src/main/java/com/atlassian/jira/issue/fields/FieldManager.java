// Stand-in of Jira's field manager: handed to the gadget tool and the 2D statistics renderer, which call nothing on it.
package com.atlassian.jira.issue.fields;

public class FieldManager {
}
