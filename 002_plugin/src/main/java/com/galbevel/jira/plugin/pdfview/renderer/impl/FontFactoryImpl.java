/*
 * Answers the check from the plugin license held by the plugin license manager, not from any font
 * lookup. It returns true in Jira dev mode, or when a license is present and reports no error.
 * Otherwise it returns false: a missing or faulty license is logged as a warning with a purchase
 * hint, and a LicenseException raised during the check is logged as an error.
 */
package com.galbevel.jira.plugin.pdfview.renderer.impl;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.jira.config.properties.JiraSystemProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galbevel.jira.plugin.pdfview.renderer.FontFactory;

import org.apache.log4j.Logger;

public class FontFactoryImpl implements FontFactory {
    /**
     * This Logger instance
     */
    private static Logger log = Logger.getLogger(FontFactoryImpl.class);

    private PluginLicenseManager licenseManager;

    public FontFactoryImpl(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public boolean isSystemDefaultTypefaceInstalled() {
        // Dev mode never touches the license manager, so no license warnings are logged there.
        if (JiraSystemProperties.getInstance().isDevMode()) {
            // the license is not checked in dev mode
            return true;
        }
        try {
            if (licenseManager.getLicense().isDefined()) {
                // getLicense is asked a second time, and get relies on it still being defined as
                // it was one line above.
                final PluginLicense pluginLicense = licenseManager.getLicense().get();
                if (pluginLicense.getError().isDefined()) {
                    // The cast turns the error Option's value into a LicenseError, and only its
                    // enum name goes into the warning.
                    log.warn(String.format("Error with %s license: %s. %s", getPluginName(), ((LicenseError) pluginLicense.getError().get()).name(), getVisitText()));
                    return false;
                } else {
                    return true;
                }
            } else {
                log.warn(String.format("No license is installed for %s. %s", getPluginName(), getVisitText()));
                return false;
            }
        } catch (LicenseException ex) {
            log.error(String.format("Failed to check license for %s", getPluginName()), ex);
            return false;
        }
    }

    private static String getPluginName() {
        return "PDF View Plugin for JIRA";
    }

    private static String getVisitText() {
        return "Purchase a supported license at https://www.atlassian.com/purchase/addon/com.galbevel.jira.plugin.pdfview or get a free trial license at http://www.pdf-plugin-vendor.example/products/pdf-view/buy#try or contact info@pdf-plugin-vendor.example";
    }
}
