// Stand-in of Jira's component manager, handed to templates: finds components through the component accessor.
package com.atlassian.jira;

import com.atlassian.jira.component.ComponentAccessor;

public class ComponentManager {
    private static final ComponentManager INSTANCE = new ComponentManager();

    public static ComponentManager getInstance() {
        return INSTANCE;
    }

    public <T> T getComponentInstanceOfType(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }
}
