/*
 * Stand-in for the Soy function and i18n libraries of the code's maker, which cannot be had:
 * the messages the getText functions resolve.
 */
package com.atlassian.soy.spi.i18n;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public interface I18nResolver {
    /** The message of the key, formatted with the arguments. */
    String resolveText(String key, Serializable[] arguments);

    String resolveText(Locale locale, String key, Serializable[] arguments);

    String getRawText(String key);

    String getRawText(Locale locale, String key);

    Map<String, String> getAllTranslationsForPrefix(String prefix);

    Map<String, String> getAllTranslationsForPrefix(String prefix, Locale locale);
}
