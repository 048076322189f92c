/*
 * Orders views by index, then by name, then by id. A name comparison counts as equal when either
 * name is null.
 */
package com.galbevel.jira.plugin.betterexcel.model;

import java.util.Comparator;

public class XlsViewComparator implements Comparator<XlsView> {

    @Override
    public int compare(XlsView v1, XlsView v2) {
        int c;
        c = v1.getIndex() - v2.getIndex();
        if (c != 0) {
            return c;
        }
        c = ((v1.getName() != null) && (v2.getName() != null)) ? v1.getName().compareTo(v2.getName()) : 0;
        if (c != 0) {
            return c;
        }
        return Integer.valueOf(v1.getId()).compareTo(v2.getId());
    }

}
