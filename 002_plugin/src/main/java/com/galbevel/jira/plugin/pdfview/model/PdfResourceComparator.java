package com.galbevel.jira.plugin.pdfview.model;

import java.util.Comparator;

public class PdfResourceComparator implements Comparator<PdfResource> {

    /**
     * Orders by name, then updated date, then id. A null name or date on either side counts as
     * equal, so the next key decides.
     */
    @Override
    public int compare(PdfResource r1, PdfResource r2) {

        // first check by name
        int c = r1.getName() != null && r2.getName() != null ? r1.getName().compareTo(r2.getName()) : 0;
        if (c != 0) {
            return c;
        }

        // then check by updated (if set)
        c = r1.getUpdated() != null && r2.getUpdated() != null ? r1.getUpdated().compareTo(r2.getUpdated()) : 0;
        if (c != 0) {
            return c;
        }

        // then by id
        return Integer.valueOf(r1.getId()).compareTo(r2.getId());
    }

}
