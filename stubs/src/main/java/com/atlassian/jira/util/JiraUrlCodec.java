// Stand-in of Jira's URL codec: URL-encodes text, spaces as %20 when asked.
package com.atlassian.jira.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class JiraUrlCodec {
    private JiraUrlCodec() {
    }

    public static String encode(String value, String encoding, boolean encodeSpaceAsPercent) {
        try {
            String encoded = URLEncoder.encode(value, encoding);
            return encodeSpaceAsPercent ? encoded.replace("+", "%20") : encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
