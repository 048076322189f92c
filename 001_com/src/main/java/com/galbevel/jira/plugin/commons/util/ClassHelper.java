package com.galbevel.jira.plugin.commons.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

public class ClassHelper {

  /**
   * Instantiate a native JIRA or Atlassian plugin OSGi component based on a supplied class name. Use
   * of this method with custom plugin OSGi components is NOT recommended as it leaks plugin
   * knowledge into other plugins. In this case, either
   * {@link #getOSGiComponentInstanceOfType(String, String)} should be used with a specific plugin
   * key, or standard OSGi methods of accessing the component.
   *
   * @return component instance
   * @see #getOSGiComponentInstanceOfType(String, String)
   */
  @SuppressWarnings("unchecked")
  public static <T> T getOSGiComponentInstanceOfType(String classWithPackageName)
      throws ClassNotFoundException {

    final PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();

    // The unchecked cast is not checked at run time. A class that does not match T only fails
    // where the caller uses the result.
    Class<T> clazz = (Class<T>) pluginAccessor.getClassLoader()
        .loadClass(classWithPackageName);

    return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
  }

  /**
   * Instantiate an OSGi component of plugin with a known key, based on a supplied class name.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getOSGiComponentInstanceOfType(String pluginKey, String classWithPackageName)
      throws ClassNotFoundException {

    final PluginAccessor pluginAccessor = ComponentAccessor.getPluginAccessor();

    final Plugin plugin = pluginAccessor.getEnabledPlugin(pluginKey);

    // Without this check, an unknown key would throw a NullPointerException at the loadClass call
    // instead of this descriptive error.
    if (plugin == null) {
      throw new IllegalStateException(
          String.format("Failed to find enabled plugin with key <%s>", pluginKey));
    }

    // The name is resolved through the given plugin's own class loader, so only classes visible to
    // that plugin can be found.
    Class<T> clazz = (Class<T>) plugin.getClassLoader().loadClass(classWithPackageName);

    return ComponentAccessor.getOSGiComponentInstanceOfType(clazz);
  }

}
