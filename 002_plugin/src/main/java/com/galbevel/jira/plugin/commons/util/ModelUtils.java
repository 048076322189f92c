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

/**
 * A custom utility class containing frequently used model object functions.
 */
public abstract class ModelUtils {

    // This can be any string that will never appear literally within an individual entry's text.
    private static final String STRING_LIST_VALUE_DELIMITER = "|@#@|";

    /**
     * Splits the delimited list of strings into a set of strings.
     * To maintain the original order, the set used is a {@link LinkedHashSet}.
     * <p/>
     * Whitespace around the string items will be trimmed.
     *
     * @param stringList the delimited string list to be split
     * @return the list of elements represented as a {@link LinkedHashSet}, or an empty set if stringList is a blank string
     */
    public static Set<String> splitDelimitedStringList(String stringList) {

        // Pattern.quote is needed because "|" is regex alternation. A null or blank input becomes
        // "", which splits to [""]. That entry is dropped below, giving an empty set.
        List<String> strings = Arrays.asList(StringUtils.defaultIfBlank(stringList, "").trim().split(Pattern.quote(STRING_LIST_VALUE_DELIMITER)));

        // transform and filter return lazy views; copying into the LinkedHashSet materialises
        // them. Duplicates keep their first position. For example, " a |@#@| b|@#@|a|@#@| " yields
        // [a, b].
        Collection<String> trimmedStrings =
                Collections2.transform(strings, new Function<String, String>() {
                    public String apply(String from) {
                        return StringUtils.trimToNull(from);
                    }});

        Collection<String> nonBlankStrings =
                Collections2.filter(trimmedStrings, new Predicate<String>() {
                    public boolean apply(String valueToTest) {
                        return StringUtils.isNotBlank(valueToTest);
                    }
                });

        return new LinkedHashSet<String>(nonBlankStrings);
    }

    /**
     * Joins the collection of elements into a delimited string list.
     * <p/>
     * Whitespace around the string items will be trimmed.
     *
     * @param strings the collection of elements to be joined
     * @return the delimited string list representation of strings
     */
    public static String joinDelimitedStringList(Set<String> strings) {

        Collection<String> trimmedStrings =
                Collections2.transform(strings, new Function<String, String>() {
                    public String apply(String from) {
                        return StringUtils.trimToNull(from);
                    }});

        Collection<String> nonBlankStrings =
                Collections2.filter(trimmedStrings, new Predicate<String>() {
                    public boolean apply(String valueToTest) {
                        return StringUtils.isNotBlank(valueToTest);
                    }
                });

        // An empty or all-blank input set yields "". Iteration order of the input set is kept.
        return StringUtils.join(nonBlankStrings, STRING_LIST_VALUE_DELIMITER);
    }

    /**
     * Splits the delimited list of strings into a sorted set of strings for display purposes,
     * with the idea that the items in the database may have been entered unsorted.
     * To maintain the sorted order, the set used is a {@link LinkedHashSet}.
     * <p/>
     * Whitespace around the string items will be trimmed.
     *
     * @param stringList the delimited string list to be split
     * @return the ordered list of elements represented as a {@link LinkedHashSet}, or an empty set if stringList is a blank string
     */
    public static Set<String> splitDelimitedStringListForDisplay(String stringList) {

        List<String> strings = new ArrayList<String>(splitDelimitedStringList(stringList));
        // Natural String order is case-sensitive, so "B" sorts before "a".
        Collections.sort(strings);

        return new LinkedHashSet<String>(strings);
    }

    /**
     * Sorts a copy; the given set is left unchanged.
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Set<T> set) {
        List<T> list = new ArrayList<T>(set);
        Collections.sort(list);

        return list;
    }

}
