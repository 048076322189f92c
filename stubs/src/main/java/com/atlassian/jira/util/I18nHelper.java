// Stand-in of Jira's i18n helper: texts from the plugins' i18n bundles, the key itself when none has it.
package com.atlassian.jira.util;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class I18nHelper {
    /** Texts of the i18n resources that the loaded plugins declare. */
    public static final Map<String, String> TEXTS = new ConcurrentHashMap<>();

    public String getText(String key) {
        return TEXTS.getOrDefault(key, key);
    }

    public String getText(String key, Object... arguments) {
        return MessageFormat.format(getText(key).replace("'", "''"), arguments);
    }
}
