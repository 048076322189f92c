// Stand-in of a gadget's state: id, spec URI (ending in "<type>-gadget.xml"), colour and user preferences of a gadget of the host's dashboards.
package com.atlassian.gadgets;

import com.atlassian.gadgets.dashboard.Color;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jirahost.JiraData;

public final class GadgetState {
    private final GadgetId id;
    private final URI gadgetSpecUri;
    private final Color color;
    private final Map<String, String> userPrefs;

    public GadgetState(JiraData.GadgetData gadget) {
        this.id = GadgetId.valueOf(String.valueOf(gadget.id));
        this.gadgetSpecUri = URI.create(gadget.uri);
        this.color = Color.valueOf(gadget.color);
        this.userPrefs = Collections.unmodifiableMap(new HashMap<>(gadget.prefs));
    }

    public GadgetId getId() {
        return id;
    }

    public URI getGadgetSpecUri() {
        return gadgetSpecUri;
    }

    public Color getColor() {
        return color;
    }

    public Map<String, String> getUserPrefs() {
        return userPrefs;
    }
}
