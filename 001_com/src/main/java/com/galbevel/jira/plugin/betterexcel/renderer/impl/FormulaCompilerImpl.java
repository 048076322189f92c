/*
 * Reads the installed plugin license through the UPM license manager to decide whether formula
 * compilation runs, runs with limitations, or supports multiple scopes. Each public query calls
 * getSupportedCompilerScope afresh, which turns the license into a SupportedCompilerScope holding
 * the license and a CompilerScope. Nothing is cached, so a license change takes effect on the next
 * call, and the license warnings are logged on every call. Jira dev mode short-circuits the two
 * compilability checks but not the multiple-scope check.
 */
package com.galbevel.jira.plugin.betterexcel.renderer.impl;

import com.atlassian.extras.common.LicenseException;
import com.atlassian.jira.config.properties.JiraSystemProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.galbevel.jira.plugin.betterexcel.renderer.FormulaCompiler;

import org.apache.log4j.Logger;

public class FormulaCompilerImpl implements FormulaCompiler {

    private static Logger log = Logger.getLogger(FormulaCompilerImpl.class);

    private PluginLicenseManager licenseManager;

    /**
     * ERROR_OR_MISSING covers three cases: no license, a license that reports an error, and a
     * LicenseException thrown while reading the license.
     */
    private enum CompilerScope {
        LIMITED,
        COMPLETE,
        ERROR_OR_MISSING
    }

    public FormulaCompilerImpl(PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Whether the formula compiler is enabled. It is enabled either if we're in dev mode, or if
     * any compiler scope (limited or complete) is supported.
     *
     * @return true if the formula compiler should be enabled, false otherwise
     */
    @Override
    public boolean isCompilable() {
        // Dev mode returns before any license lookup, so no license warnings are logged in that
        // case.
        if (JiraSystemProperties.getInstance().isDevMode()) {
            return true;
        }
        CompilerScope compilerScope = getSupportedCompilerScope().getCompilerScope();
        // Example: an evaluation license without errors maps to LIMITED, so this returns true and
        // isCompilableWithLimitations returns true as well.
        return compilerScope == CompilerScope.LIMITED || compilerScope == CompilerScope.COMPLETE;
    }

    /**
     * Whether the formula compiler will execute with limitations. Always false in dev mode.
     *
     * @return true if the supported compiler scope is limited, false otherwise
     */
    @Override
    public boolean isCompilableWithLimitations() {
        if (JiraSystemProperties.getInstance().isDevMode()) {
            return false;
        }
        CompilerScope compilerScope = getSupportedCompilerScope().getCompilerScope();
        return compilerScope == CompilerScope.LIMITED;
    }

    /**
     * Whether multiple compiler scopes are supported.
     *
     * @return true if a Data Center license is installed, false otherwise
     */
    @Override
    public boolean isMultipleCompilerScopeSupported() {
        // The license is kept even in the error case, so a Data Center license that reports an
        // error still yields true here. With no license, or after a LicenseException, the context
        // is null and the result is false.
        PluginLicense context = getSupportedCompilerScope().getCompilerContext();
        return context != null && context.isDataCenter();
    }

    private SupportedCompilerScope getSupportedCompilerScope() {
        try {
            // An empty option means no license is installed. A defined license must then report no
            // error before it counts as supported.
            if (licenseManager.getLicense().isDefined()) {
                PluginLicense pluginLicense = licenseManager.getLicense().get();
                if (pluginLicense.getError().isDefined()) {
                    log.warn(String.format("Error with %s license: %s. %s", getPluginName(), pluginLicense.getError().get().name(), getVisitText()));
                    return SupportedCompilerScope.error(pluginLicense);
                } else {
                    return SupportedCompilerScope.supported(pluginLicense);
                }
            } else {
                log.warn(String.format("No license is installed for %s. %s", getPluginName(), getVisitText()));
                return SupportedCompilerScope.error(null);
            }
        } catch (LicenseException ex) {
            log.error(String.format("Failed to check license for %s", getPluginName()), ex);
            return SupportedCompilerScope.error(null);
        }
    }

    private static String getPluginName() {
        return "Better Excel Exporter for Jira";
    }

    private static String getVisitText() {
        return "Purchase a supported license at https://www.atlassian.com/purchase/addon/com.galbevel.jira.plugin.betterexcel.data-center or get a free trial license at https://www.vendor.example/products/better-excel-exporter-for-jira/data-center/buy#try or contact info@vendor.example";
    }

    /**
     * Pairs the license that was read (null when none could be read) with the scope derived from
     * it. The two factories differ only in whether the error branch is taken.
     */
    private static class SupportedCompilerScope {

        private final PluginLicense pluginLicense;
        private final CompilerScope compilerScope;

        public static SupportedCompilerScope error(PluginLicense pluginLicense) {
            return new SupportedCompilerScope(pluginLicense, true);
        }

        public static SupportedCompilerScope supported(PluginLicense pluginLicense) {
            return new SupportedCompilerScope(pluginLicense, false);
        }

        private SupportedCompilerScope(PluginLicense pluginLicense, boolean error) {
            this.pluginLicense = pluginLicense;
            // The error flag takes priority over the license type, so the license is inspected
            // only on the supported() path, which always passes a license taken from a defined
            // option.
            if (error) {
                compilerScope = CompilerScope.ERROR_OR_MISSING;
            } else if (pluginLicense.isEvaluation()) {
                compilerScope = CompilerScope.LIMITED;
            } else {
                compilerScope = CompilerScope.COMPLETE;
            }
        }

        public PluginLicense getCompilerContext() {
            return pluginLicense;
        }

        public CompilerScope getCompilerScope() {
            return compilerScope;
        }
    }
}
