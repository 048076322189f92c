// Stand-in of an installed plugin licence; the licence manager stand-in never hands one out.
package com.atlassian.upm.api.license.entity;

import com.atlassian.fugue.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isEvaluation();

    boolean isDataCenter();
}
