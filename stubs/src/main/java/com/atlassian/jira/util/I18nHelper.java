// Stand-in of Jira's i18n helper: Jira's own texts, the key itself when it has none.
package com.atlassian.jira.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.Properties;

public class I18nHelper {
    /** Jira's own texts (jira-texts.properties beside this class): gadget titles and chart labels. */
    private static final Properties JIRA_TEXTS = new Properties();

    static {
        try (InputStream in = I18nHelper.class.getResourceAsStream("jira-texts.properties")) {
            JIRA_TEXTS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getText(String key) {
        return JIRA_TEXTS.getProperty(key, key);
    }

    public String getText(String key, Object... arguments) {
        return MessageFormat.format(getText(key).replace("'", "''"), arguments);
    }
}
