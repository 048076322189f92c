// Stand-in of Jira's renderer manager: a plain subset of wiki markup, or escaped plain text, rendered to HTML.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only code and noformat blocks, headings, lists, tables, links, images, bold and italic are
 * rendered in this stub; Jira's wiki renderer also renders {quote}, {panel}, {color},
 * strikethrough and emoticons, which this stub leaves as plain escaped text.
 */
public class RendererManager {
    private static final String WIKI_RENDERER = "atlassian-wiki-renderer";

    private static final Pattern PREFORMATTED = Pattern.compile("\\{(code|noformat)(?::[^}]*)?\\}(.*?)\\{\\1\\}", Pattern.DOTALL);
    private static final Pattern HEADING = Pattern.compile("h([1-6])\\.\\s+(.*)");
    private static final Pattern LIST_ITEM = Pattern.compile("([*#]+|-)\\s+(.*)");
    private static final Pattern LINK_OR_IMAGE = Pattern.compile("\\[([^\\[\\]\\n]+)\\]|!([^\\s!|][^!|\\n]*)(\\|[^!\\n]*)?!");
    private static final Pattern URL = Pattern.compile("(?i)(https?:|ftp:|mailto:|file:|/|#|www\\.).*");
    private static final Pattern BOLD = Pattern.compile("(?<![\\p{Alnum}*])\\*(?=\\S)([^*\\n]+?)(?<=\\S)\\*(?![\\p{Alnum}*])");
    private static final Pattern ITALIC = Pattern.compile("(?<![\\p{Alnum}_])_(?=\\S)([^_\\n]+?)(?<=\\S)_(?![\\p{Alnum}_])");

    /**
     * "atlassian-wiki-renderer" renders wiki markup; any other renderer type gives the escaped text with
     * its line breaks. The render context is the issue whose attachments images may name.
     */
    public String getRenderedContent(String rendererType, String text, Object renderContext) {
        if (text == null) {
            return "";
        }
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        if (!WIKI_RENDERER.equals(rendererType)) {
            return escape(normalized).replace("\n", "<br/>");
        }
        Issue issue = renderContext instanceof Issue ? (Issue) renderContext : null;
        StringBuilder html = new StringBuilder();
        Matcher matcher = PREFORMATTED.matcher(normalized);
        int last = 0;
        // Each code or noformat block becomes a bare pre element of escaped text in this stub,
        // unlike Jira, which wraps the block in a code panel and highlights {code} by its
        // language.
        while (matcher.find()) {
            renderBlocks(normalized.substring(last, matcher.start()), issue, html);
            String content = matcher.group(2).replaceFirst("^\\n", "").replaceFirst("\\n$", "");
            html.append("<pre>").append(escape(content)).append("</pre>");
            last = matcher.end();
        }
        renderBlocks(normalized.substring(last), issue, html);
        return html.toString();
    }

    /** Headings, lists, tables and paragraphs, line by line. */
    private static void renderBlocks(String text, Issue issue, StringBuilder html) {
        List<String> paragraph = new ArrayList<>();
        StringBuilder lists = new StringBuilder();
        boolean inTable = false;
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            Matcher heading = HEADING.matcher(trimmed);
            Matcher item = LIST_ITEM.matcher(trimmed);
            boolean isTableRow = trimmed.startsWith("|");
            if (trimmed.isEmpty() || heading.matches() || item.matches() || isTableRow) {
                closeParagraph(paragraph, html);
            }
            if (!item.matches()) {
                closeLists(lists, html);
            }
            if (!isTableRow && inTable) {
                html.append("</table>");
                inTable = false;
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            if (heading.matches()) {
                html.append("<h").append(heading.group(1)).append('>').append(inline(heading.group(2), issue))
                        .append("</h").append(heading.group(1)).append('>');
            } else if (item.matches()) {
                openListItem(item.group(1).replace('-', '*'), lists, html);
                html.append(inline(item.group(2), issue));
            } else if (isTableRow) {
                if (!inTable) {
                    html.append("<table>");
                    inTable = true;
                }
                renderTableRow(trimmed, issue, html);
            } else {
                paragraph.add(inline(line, issue));
            }
        }
        closeParagraph(paragraph, html);
        closeLists(lists, html);
        if (inTable) {
            html.append("</table>");
        }
    }

    private static void closeParagraph(List<String> paragraph, StringBuilder html) {
        if (!paragraph.isEmpty()) {
            html.append("<p>").append(String.join("<br/>", paragraph)).append("</p>");
            paragraph.clear();
        }
    }

    /** Opens an item at the depth and list types that the markers name ("*" bullets, "#" numbers), closing deeper lists. */
    private static void openListItem(String markers, StringBuilder lists, StringBuilder html) {
        int common = 0;
        while (common < lists.length() && common < markers.length() && lists.charAt(common) == markers.charAt(common)) {
            common++;
        }
        while (lists.length() > common) {
            closeLevel(lists, html);
        }
        if (lists.length() == markers.length()) {
            html.append("</li><li>");
        }
        while (lists.length() < markers.length()) {
            char marker = markers.charAt(lists.length());
            html.append(marker == '#' ? "<ol>" : "<ul>").append("<li>");
            lists.append(marker);
        }
    }

    private static void closeLists(StringBuilder lists, StringBuilder html) {
        while (lists.length() > 0) {
            closeLevel(lists, html);
        }
    }

    private static void closeLevel(StringBuilder lists, StringBuilder html) {
        char marker = lists.charAt(lists.length() - 1);
        html.append("</li>").append(marker == '#' ? "</ol>" : "</ul>");
        lists.setLength(lists.length() - 1);
    }

    /** "||heading||heading||" and "|cell|cell|"; a "|" inside a link or an image does not split cells. */
    private static void renderTableRow(String row, Issue issue, StringBuilder html) {
        boolean[] inLinkOrImage = new boolean[row.length()];
        Matcher matcher = LINK_OR_IMAGE.matcher(row);
        while (matcher.find()) {
            for (int i = matcher.start(); i < matcher.end(); i++) {
                inLinkOrImage[i] = true;
            }
        }
        html.append("<tr>");
        int i = 0;
        while (i < row.length()) {
            boolean header = row.startsWith("||", i);
            int start = i + (header ? 2 : 1);
            int end = start;
            while (end < row.length() && (row.charAt(end) != '|' || inLinkOrImage[end])) {
                end++;
            }
            String cell = row.substring(start, end).trim();
            // The separator that closes the row opens no cell.
            if (end < row.length() || !cell.isEmpty()) {
                String tag = header ? "th" : "td";
                html.append('<').append(tag).append('>').append(inline(cell, issue)).append("</").append(tag).append('>');
            }
            i = end;
        }
        html.append("</tr>");
    }

    /** Links, images, bold and italic text within a line. */
    private static String inline(String text, Issue issue) {
        StringBuilder html = new StringBuilder();
        Matcher matcher = LINK_OR_IMAGE.matcher(text);
        int last = 0;
        while (matcher.find()) {
            // A bracketed text that names no address, such as an issue key, stays as escaped text
            // in this stub, unlike Jira, which links an issue key to its issue. An image that
            // names no attachment and no address also stays as text here, where Jira shows an
            // error that the file is not found.
            String rendered = matcher.group(1) != null ? link(matcher.group(1)) : image(matcher.group(2).trim(), matcher.group(3), issue);
            html.append(emphasis(text.substring(last, matcher.start())));
            html.append(rendered != null ? rendered : emphasis(matcher.group()));
            last = matcher.end();
        }
        html.append(emphasis(text.substring(last)));
        return html.toString();
    }

    /** "[text|url]" or "[url]" as a link; null when it names no address. */
    private static String link(String content) {
        int separator = content.lastIndexOf('|');
        String url = content.substring(separator + 1).trim();
        String label = separator >= 0 ? content.substring(0, separator).trim() : url;
        if (!URL.matcher(url).matches()) {
            return null;
        }
        return "<a href=\"" + escape(url) + "\">" + emphasis(label) + "</a>";
    }

    /**
     * "!name!" as an image: an attachment of the issue of that name is shown from its attachment URL
     * ("!name|thumbnail!" from its thumbnail URL); an address (a name with a slash and no spaces) is used as it is.
     * Null when it is no image.
     */
    private static String image(String name, String parameters, Issue issue) {
        Attachment attachment = null;
        if (issue != null) {
            for (Attachment candidate : issue.getAttachments()) {
                if (name.equals(candidate.getFilename())) {
                    attachment = candidate;
                }
            }
        }
        String src;
        if (attachment != null) {
            boolean thumbnail = parameters != null && parameters.substring(1).trim().equals("thumbnail");
            src = "/secure/" + (thumbnail ? "thumbnail" : "attachment") + "/" + attachment.getId() + "/" + urlEncode(name);
        } else if (name.contains("/") && !name.matches(".*\\s.*")) {
            src = name;
        } else {
            return null;
        }
        return "<img src=\"" + escape(src) + "\" alt=\"" + escape(name) + "\"/>";
    }

    private static String emphasis(String text) {
        String html = BOLD.matcher(escape(text)).replaceAll("<b>$1</b>");
        return ITALIC.matcher(html).replaceAll("<em>$1</em>");
    }

    private static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
