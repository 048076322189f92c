package com.galbevel.jira.plugin.pdfview.renderer.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Used to preprocess HTML markup before FO transform:<br /><ol>
 * <li>&lt;img/&gt; tags get replaced by their alternative-text counterpart</li>
 * <li>&lt;time/&gt; tags get removed</li>
 * </ol>
 * Long words can also be hyphenated using soft hyphens.
 */
public class HtmlToFoPreprocessor {
    /**
     * zero-width space entity
     */
    private static final String ZERO_WIDTH_SPACE = "&#8203;";

    /**
     * soft hyphen entity
     */
    private static final String SOFT_HYPHEN = "&shy;";

    /**
     * Regexp flags, see {@link Matcher} and {@link Pattern}.
     */
    private static final int REGEXP_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE;

    /**
     * a punctuation mark
     */
    private static final String PUNCTUATION_MARKS_PATTERN = "([/\\.!\\?:@,])";

    /**
     * a group of four Latin-alphabetical letters to be hyphenated after
     */
    private static final String HYPHENATE_LETTER_GROUP_PATTERN = "([a-zA-Z]{4})";

    /**
     * words longer than this are hyphenated
     */
    private static final int HYPHENATE_MIN_WORD_SIZE = 10;

    public static String preprocess(String htmlMarkup) {
        // Hyphenation is not part of this; callers apply hyphenate separately.
        return removeTimeTags(replaceImagesWithTheirTextualRepresentation(htmlMarkup));
    }

    private static String removeTimeTags(String html) {
        // Only the tags are removed; text between <time> and </time> is kept.
        return html.replaceAll("<time[^>]*>|</time>", "");
    }

    public static String hyphenate(String s) {
        // Splits on runs of whitespace and rejoins with single spaces, so tabs and newlines
        // collapse. Leading whitespace leaves an empty first word.
        final List<String> words = Arrays.asList(s.split("\\s+"));
        final List<String> processedWords = new ArrayList<>();
        for (String word : words) {
            String processedWord = word;
            // Only words over 10 characters change. For example, "internationalization" becomes
            // "inte&shy;rnat&shy;iona&shy;liza&shy;tion&shy;". Groups of four are counted within
            // letter runs only, and punctuation gets zero-width spaces on both sides.
            if (word.length() > HYPHENATE_MIN_WORD_SIZE) {
                processedWord = word
                        .replaceAll(PUNCTUATION_MARKS_PATTERN, ZERO_WIDTH_SPACE + "$1" + ZERO_WIDTH_SPACE)
                        .replaceAll(HtmlToFoPreprocessor.HYPHENATE_LETTER_GROUP_PATTERN, "$1" + SOFT_HYPHEN);
            }
            processedWords.add(processedWord);
        }
        return StringUtils.join(processedWords, " ");
    }

    /**
     * Replaces &lt;img /&gt; tags with their alt or title text.
     */
    private static String replaceImagesWithTheirTextualRepresentation(String html) {
        // Rescans from the start after each replacement, removing one tag per pass until no match
        // remains.
        boolean stillHasMatches;
        final Pattern imgTagPattern = createHtmlTagPattern("img");
        do {
            Matcher matcher = imgTagPattern.matcher(html);
            stillHasMatches = matcher.find();
            if (stillHasMatches) {
                String wholeImgTag = matcher.group();
                // alt wins over title. With neither, the tag is replaced by an empty string, which
                // removes it.
                String textualRepresentation = tryAttributeValues(wholeImgTag, "alt", "title");
                // quoteReplacement keeps any $ or \ in the text literal.
                html = matcher.replaceFirst(Matcher.quoteReplacement(textualRepresentation));
            }
        } while (stillHasMatches);
        return html;
    }

    /**
     * Returns the first non-blank value of the given attributes, in the given order.
     * @param htmlElement HTML element text
     * @param attributeNames attributes to try
     * @return attribute content, or an empty string if none of the attributes has a value
     */
    private static String tryAttributeValues(final String htmlElement, String... attributeNames) {
        for (int i = 0; i < attributeNames.length; i++) {
            String attributeName = attributeNames[i];
            final Pattern attributePattern = createHtmlAttributePattern(attributeName);
            final Matcher attributeMatcher = attributePattern.matcher(htmlElement);
            final String attributeValue = attributeMatcher.find() ? attributeMatcher.group(1) : "";
            if (StringUtils.isNotBlank(attributeValue)) {
                return attributeValue;
            }
        }
        return "";
    }

    private static Pattern createHtmlTagPattern(String tagName) {
        // Case-insensitive, so <IMG> also matches. The match ends at the first '>' and cannot span
        // a '<'.
        return Pattern.compile("<" + tagName + "[^<]+>", REGEXP_FLAGS);
    }

    private static Pattern createHtmlAttributePattern(String attributeName) {
        // The attribute name is case-sensitive and must follow whitespace. The value may not
        // contain either quote character.
        return Pattern.compile("\\s+" + attributeName + "=['\"]([^'\"]*)['\"]");
    }
}
