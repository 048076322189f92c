/*
 * Checks that versions compare part by part as numbers, so "6.10" is later than "6.9.25". A suffix
 * such as "-beta" and missing trailing parts make no difference, and a version with an empty part
 * is rejected with IllegalArgumentException.
 */
package com.galbevel.jira.plugin.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionHelperTest {

    @Test
    public void comparesPartsAsNumbersIgnoringSuffixAndMissingParts() {
        assertTrue(VersionHelper.isLaterOrSame("6.10", "6.9.25"));
        assertFalse(VersionHelper.isLaterOrSame("6.9.25", "6.10"));
        assertTrue(VersionHelper.isLaterOrSame("7.2-beta", "7.2.0"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsMalformedVersion() {
        VersionHelper.isLaterOrSame("6..1", "6.0");
    }
}
