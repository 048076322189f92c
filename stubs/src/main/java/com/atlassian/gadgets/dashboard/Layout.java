// Stand-in of a dashboard's layout: the column arrangements a dashboard of the host's data names.
package com.atlassian.gadgets.dashboard;

/** One letter per column: A a normal column, B a wide one. */
public enum Layout {
    A, AA, AB, BA, AAA
}
