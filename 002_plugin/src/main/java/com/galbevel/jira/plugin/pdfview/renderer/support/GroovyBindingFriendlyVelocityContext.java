package com.galbevel.jira.plugin.pdfview.renderer.support;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Velocity context that exposes its backing map as "ctx" and a date formatter as "formatter",
 * and silently ignores writes with a null key.
 */
public class GroovyBindingFriendlyVelocityContext extends VelocityContext {

    public GroovyBindingFriendlyVelocityContext(final Map<String, Object> context) {
        super(context);
        // These go into the caller's own map, so that map gains "ctx" and "formatter" and ends up
        // containing itself.
        context.put("ctx", context);
        context.put("formatter", getDateFormat());
    }

    @Override
    public Object put(String key, Object value) {
        // A null key is ignored and returns null instead of reaching internalPut.
        if (key == null) {
            return null;
        }
        return internalPut(key, value);
    }

    public DateFormat getDateFormat() {
        // Returns a new instance on each call, using the JVM's default locale and time zone.
        return new SimpleDateFormat("EEE, d MMM yyyy h:mm a");
    }
}
