// Stand-in of Jira's component accessor: the registry of Jira's services and the plugins' public components that the host fills.
package com.atlassian.jira.component;

import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.VelocityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentAccessor {
    private static final List<Object> COMPONENTS = new CopyOnWriteArrayList<>();

    public static void register(Object component) {
        COMPONENTS.add(0, component);
    }

    /**
     * The registered component of that type; Jira's own services that were not registered yet are made
     * on first use, as Jira always has them.
     */
    public static <T> T getComponent(Class<T> type) {
        T found = find(type);
        if (found == null && type.getName().startsWith("com.atlassian.")) {
            try {
                found = type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No component of type " + type.getName(), e);
            }
            register(found);
        }
        return found;
    }

    public static <T> T getComponentOfType(Class<T> type) {
        return getComponent(type);
    }

    /** A public component of a plugin, or null when no plugin offers one of that type. */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return find(type);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static VelocityManager getVelocityManager() {
        return getComponent(com.atlassian.velocity.DefaultVelocityManager.class);
    }

    public static JiraDurationUtils getJiraDurationUtils() {
        return getComponent(JiraDurationUtils.class);
    }

    private static <T> T find(Class<T> type) {
        for (Object component : COMPONENTS) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }
}
