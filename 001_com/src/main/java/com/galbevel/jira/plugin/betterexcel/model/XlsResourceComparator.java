/*
 * Orders resources by name, then by update time, then by id. A name or time comparison counts as
 * equal when either side is null, so the order falls through to the next key.
 */
package com.galbevel.jira.plugin.betterexcel.model;

import java.util.Comparator;

public class XlsResourceComparator implements Comparator<XlsResource> {

    @Override
    public int compare(XlsResource r1, XlsResource r2) {
        int c = ((r1.getName() != null) && (r2.getName() != null)) ? r1.getName().compareTo(r2.getName()) : 0;
        if (c != 0) {
            return c;
        }
        c = ((r1.getUpdated() != null) && (r2.getUpdated() != null)) ? r1.getUpdated().compareTo(r2.getUpdated()) : 0;
        if (c != 0) {
            return c;
        }
        return Integer.valueOf(r1.getId()).compareTo(r2.getId());
    }

}
