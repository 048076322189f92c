// Stand-in of Jira's result page: the first result and the page size of a search.
package com.atlassian.jira.web.bean;

public class PagerFilter {
    private final int start;
    private final int max;

    private PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    public static PagerFilter newPageAlignedFilter(int start, int max) {
        return new PagerFilter(max > 0 ? start - start % max : start, max);
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(0, Integer.MAX_VALUE);
    }

    public int getStart() {
        return start;
    }

    public int getMax() {
        return max;
    }
}
