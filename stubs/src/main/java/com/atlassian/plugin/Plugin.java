// Stand-in of a loaded plugin: its key and the class loader the host gave it.
package com.atlassian.plugin;

public class Plugin {
    private final String key;
    private final ClassLoader classLoader;

    public Plugin(String key, ClassLoader classLoader) {
        this.key = key;
        this.classLoader = classLoader;
    }

    public String getKey() {
        return key;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
