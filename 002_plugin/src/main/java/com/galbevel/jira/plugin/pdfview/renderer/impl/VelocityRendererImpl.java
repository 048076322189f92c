/*
 * Evaluates a Velocity template string with the engine inside Jira's velocity manager, writing
 * output to the given Writer. The engine getter and the error handler are private to
 * DefaultVelocityManager and are looked up by reflection on every call. Any rendering exception
 * goes to that handler with the same Writer; if the handler method cannot be found, a
 * RuntimeException wrapping the error is thrown instead.
 */
package com.galbevel.jira.plugin.pdfview.renderer.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.velocity.DefaultVelocityManager;
import com.atlassian.velocity.VelocityManager;
import com.galbevel.jira.plugin.pdfview.renderer.VelocityRenderer;

import java.io.Writer;
import java.lang.reflect.Method;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.VelocityException;
import org.springframework.util.ReflectionUtils;

public class VelocityRendererImpl implements VelocityRenderer {

    private final VelocityManager jiraVelocityManager;

    public VelocityRendererImpl() {
        // Fetched once at construction; the reflective calls below only work when this object is a
        // DefaultVelocityManager.
        this.jiraVelocityManager = ComponentAccessor.getVelocityManager();
    }

    @Override
    public void writeEncodedBodyForContent(Writer result, String tag, String template, Context velocityContextParams) {
        if (template == null) {
            throw new VelocityException("Trying to render with no content.");
        }
        try {
            // A random suffix and the current milliseconds make each evaluation's template name
            // unique, e.g. tag body gives something like body (k3Jx9QpZ-<millis>).
            String uniqueNamespace = String.format("%s (%s-%d)", tag, RandomStringUtils.randomAlphanumeric(8), System.currentTimeMillis());
            getVe().evaluate(velocityContextParams, result, uniqueNamespace, template);
        } catch (Exception e) {
            // Empty path and name are passed because the template came from a string, not a file.
            exceptionHandling(result, e, "", "");
        }
    }

    /**
     * Reaches the engine of JIRA's default Velocity manager via reflection.
     */
    private VelocityEngine getVe() {
        final Method getVeMethod = ReflectionUtils.findMethod(DefaultVelocityManager.class, "getVe");
        getVeMethod.setAccessible(true);
        return (VelocityEngine) ReflectionUtils.invokeMethod(getVeMethod, jiraVelocityManager);
    }

    /**
     * Delegates to the exception handling of JIRA's default Velocity manager via reflection.
     */
    private void exceptionHandling(Writer result, Exception e, String templatePath, String templateName) {
        final Method exceptionHandling = ReflectionUtils.findMethod(DefaultVelocityManager.class, "exceptionHandling", new Class[]{Writer.class, Exception.class, String.class, String.class});
        if (exceptionHandling != null) {
            exceptionHandling.setAccessible(true);
            ReflectionUtils.invokeMethod(exceptionHandling, jiraVelocityManager, new Object[]{result, e, templatePath, templateName});
            return;
        }
        throw new RuntimeException("Could not handle Velocity rendering exception", e);
    }
}
