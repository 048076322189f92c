/*
 * Checks that joining a set with the "|@#@|" separator and splitting it back trims each value,
 * drops blank and repeated values, and keeps first-seen order. A single "|" inside a value
 * survives both steps.
 */
package com.galbevel.jira.plugin.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;

public class ModelUtilsTest {

    @Test
    public void joinThenSplitGivesTrimmedNonBlankDistinctValuesInOrder() {
        Set<String> values = new LinkedHashSet<String>(Arrays.asList(" b ", "x|y", "  ", "a", " a"));

        String joined = ModelUtils.joinDelimitedStringList(values);

        // The join already trims and drops the blank value. But " a" and "a" are different set
        // members, so both appear as "a", and only the split removes the repeat.
        assertEquals("b|@#@|x|y|@#@|a|@#@|a", joined);
        assertEquals(Arrays.asList("b", "x|y", "a"),
                new ArrayList<String>(ModelUtils.splitDelimitedStringList(joined)));
    }

    @Test
    public void splitTrimsStoredValuesAndTakesNull() {
        assertEquals(Arrays.asList("b", "a"),
                new ArrayList<String>(ModelUtils.splitDelimitedStringList(" b |@#@|  |@#@|a ")));
        assertTrue(ModelUtils.splitDelimitedStringList(null).isEmpty());
    }
}
