/*
 * Stand-in for the Soy function and i18n libraries of the code's maker, which cannot be had:
 * the base of message resolvers.
 */
package com.atlassian.sal.core.message;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractI18nResolver {
    protected AbstractI18nResolver() {
    }

    public abstract String resolveText(String key, Serializable[] arguments);

    public abstract String resolveText(Locale locale, String key, Serializable[] arguments);

    public abstract String getRawText(String key);

    public abstract String getRawText(Locale locale, String key);

    public abstract Map<String, String> getAllTranslationsForPrefix(String prefix);

    public abstract Map<String, String> getAllTranslationsForPrefix(String prefix, Locale locale);
}
