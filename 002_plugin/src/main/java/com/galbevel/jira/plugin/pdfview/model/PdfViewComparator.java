/*
 * Orders views by index ascending, then by name when both names are non-null, then by id, so views
 * with the same index and name still get a fixed order.
 */
package com.galbevel.jira.plugin.pdfview.model;

import java.util.Comparator;

public class PdfViewComparator implements Comparator<PdfView> {

    @Override
    public int compare(PdfView v1, PdfView v2) {

        // first check by index
        int c = (v1.getIndex() - v2.getIndex());
        if (c != 0) {
            return c;
        }

        // then check by name
        c = v1.getName() != null && v2.getName() != null ? v1.getName().compareTo(v2.getName()) : 0;
        if (c != 0) {
            return c;
        }

        // then by id
        return Integer.valueOf(v1.getId()).compareTo(v2.getId());
    }

}
