// Stand-in of a gadget's id: the id of a gadget of the host's dashboards, as text.
package com.atlassian.gadgets;

public final class GadgetId {
    private final String id;

    private GadgetId(String id) {
        this.id = id;
    }

    public static GadgetId valueOf(String id) {
        return new GadgetId(id);
    }

    public String value() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GadgetId && id.equals(((GadgetId) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
