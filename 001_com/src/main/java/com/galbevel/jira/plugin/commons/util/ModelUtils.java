package com.galbevel.jira.plugin.commons.util;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class ModelUtils {

    /**
     * Delimiter separating the values of a "string list".
     */
    private static final String STRING_LIST_VALUE_DELIMITER = "|@#@|";
    
    /**
     * Splits apart a delimited string list into a set of strings. Leading and trailing whitespace
     * will be removed, as will any resulting blank strings after splitting. The returned set iterates
     * over elements in their insertion order - their relative order in the delimited string is preserved.
     * Delimiter is "|@#@|" (without quotes).
     *
     * @param stringList delimited string list
     * @return set of strings split from the delimited string list
     */
    public static Set<String> splitDelimitedStringList(String stringList) {
        // Null or blank input becomes "", which splits into one empty string. That string is
        // filtered out below, so the result is an empty set. Pattern.quote is needed because "|"
        // means alternation in a regex. Unquoted, the delimiter would match the empty string and
        // split between every character.
        List<String> strings = Arrays.asList(StringUtils.defaultIfBlank(stringList, "").
            trim().split(Pattern.quote(STRING_LIST_VALUE_DELIMITER)));
        // The LinkedHashSet keeps the first occurrence and drops later duplicates after trimming.
        // For example, "b|@#@| a |@#@|a|@#@| " gives [b, a].
        return new LinkedHashSet<String>(Collections2.filter(
            Collections2.transform(strings, new Function<String, String>() {
                public String apply(String str) {
                    return StringUtils.trimToNull(str);
                }
            }), new Predicate<String>() {
                public boolean apply(String str) {
                    return StringUtils.isNotBlank(str);
                }
            }));
    }

    /**
     * Joins together a set of strings. The strings are trimmed and blank contents removed.
     * The resulting string is "|@#@|" delimited.
     *
     * @param strings a set of strings to join
     * @return delimited string list
     */
    public static String joinDelimitedStringList(Set<String> strings) {
        // Duplicates that appear only after trimming are kept here. For example, {"a", " a"} joins
        // to "a|@#@|a". A value that contains the delimiter itself comes back as several values
        // when split.
        final Collection<String> trimmedNonBlankStrings = Collections2.filter(
            Collections2.transform(strings, new Function<String, String>() {
                public String apply(String str) {
                    return StringUtils.trimToNull(str);
                }
            }), new Predicate<String>() {
                @Override
                public boolean apply(String str) {
                    return StringUtils.isNotBlank(str);
                }
            });
        return StringUtils.join(trimmedNonBlankStrings, STRING_LIST_VALUE_DELIMITER);
    }

    /**
     * Splits string into a set, and sorts the values for display.
     * @param stringList string list
     * @return sorted set of split strings
     */
    public static Set<String> splitDelimitedStringListForDisplay(String stringList) {
        List<String> strings = new ArrayList<String>(splitDelimitedStringList(stringList));
        // Sorting uses natural String order, which is case-sensitive, so "B" sorts before "a".
        Collections.sort(strings);
        return new LinkedHashSet<String>(strings);
    }

    /**
     * Creates a sorted list from an (unsorted) set.
     *
     * @param set unsorted set
     * @return sorted list containing set's elements
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Set<T> set) {
        // Sorting works on a copy, so the caller's set is left unchanged.
        final List<T> list = new ArrayList<T>(set);
        Collections.sort(list);
        return list;
    }

}
