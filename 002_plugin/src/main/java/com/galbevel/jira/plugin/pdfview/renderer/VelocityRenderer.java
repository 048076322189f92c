/*
 * Contract for evaluating a Velocity template string with a context into a Writer.
 */
package com.galbevel.jira.plugin.pdfview.renderer;

import java.io.Writer;

import org.apache.velocity.context.Context;

public interface VelocityRenderer {

    void writeEncodedBodyForContent(Writer result, String tag, String template, Context velocityContextParams);
}
