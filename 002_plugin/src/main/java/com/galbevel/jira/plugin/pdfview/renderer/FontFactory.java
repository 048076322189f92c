/*
 * Single yes/no check; FontFactoryImpl answers it from the plugin license state.
 */
package com.galbevel.jira.plugin.pdfview.renderer;

public interface FontFactory {

    boolean isSystemDefaultTypefaceInstalled();
}
