// Stand-in of the plugin accessor: the plugins that the host loaded, and a class loader over all of them.
package com.atlassian.plugin;

import com.atlassian.plugin.util.ChainingClassLoader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginAccessor {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    /** Every plugin the host loaded is enabled. */
    public Plugin getEnabledPlugin(String key) {
        for (Plugin plugin : plugins) {
            if (plugin.getKey().equals(key)) {
                return plugin;
            }
        }
        return null;
    }

    /** Finds classes in the host's loader, then in each plugin's loader. */
    public ClassLoader getClassLoader() {
        ClassLoader[] loaders = new ClassLoader[plugins.size() + 1];
        loaders[0] = PluginAccessor.class.getClassLoader();
        for (int i = 0; i < plugins.size(); i++) {
            loaders[i + 1] = plugins.get(i).getClassLoader();
        }
        return new ChainingClassLoader(loaders);
    }
}
