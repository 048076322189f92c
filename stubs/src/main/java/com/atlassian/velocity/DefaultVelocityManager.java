// Stand-in of Jira's Velocity manager: holds the engine and writes Jira's error text when rendering fails.
package com.atlassian.velocity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.apache.velocity.app.VelocityEngine;

public class DefaultVelocityManager implements VelocityManager {
    private VelocityEngine ve;

    protected synchronized VelocityEngine getVe() {
        if (ve == null) {
            // Starts with Velocity's default settings, not Jira's own velocity properties.
            ve = new VelocityEngine();
            ve.init();
        }
        return ve;
    }

    protected void exceptionHandling(Writer writer, Exception exception, String templatePath, String templateName) {
        try {
            writer.write("An error occurred whilst rendering this message.  Please contact the administrators, and inform them of this bug.\n\nDetails:\n-------\n");
            exception.printStackTrace(new PrintWriter(writer));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
