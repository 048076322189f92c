// Stand-in of a gadget's colour: the colours a gadget of the host's dashboards may have.
package com.atlassian.gadgets.dashboard;

public enum Color {
    color1, color2, color3, color4, color5, color6, color7, color8
}
