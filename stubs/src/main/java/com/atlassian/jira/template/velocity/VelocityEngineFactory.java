// Stand-in of Jira's Velocity engine factory: one engine that loads templates from the class path.
package com.atlassian.jira.template.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

public class VelocityEngineFactory {
    private VelocityEngine engine;

    public synchronized VelocityEngine getEngine() {
        if (engine == null) {
            engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "class");
            engine.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            engine.init();
        }
        return engine;
    }
}
