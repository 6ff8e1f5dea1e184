/*
 * Resolves message keys for Soy text functions from one properties file that is read once, at
 * construction. The constructor loads the file into a bundle held in a field, and every lookup
 * reads that bundle, with resolveText also filling placeholders through MessageFormat.
 */
package com.atlassian.maven.plugins.soytohtml.core;

import com.atlassian.sal.core.message.AbstractI18nResolver;
import com.atlassian.soy.spi.i18n.I18nResolver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.PropertyResourceBundle;

public class I18nResolverImpl extends AbstractI18nResolver implements I18nResolver {
	
	private PropertyResourceBundle propertiesResource;
	
	/**
	 * A missing or unreadable file becomes an IllegalArgumentException, so the failure shows up
	 * when the module creates this resolver.
	 */
	I18nResolverImpl(String propertiesFile) {
		try {
			this.readPropertiesFile(propertiesFile);
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read the properties file " + propertiesFile, e);
		}
	}

	/**
	 * The stored pattern is formatted with the arguments, e.g. "Hi {0}" with ["x"] gives "Hi x".
	 */
	public String resolveText(String key, Serializable[] arguments) {
		return new MessageFormat(this.propertiesResource.getString(key)).format(arguments);
	}

	public String resolveText(Locale locale, String key, Serializable[] arguments) {
		throw new UnsupportedOperationException("Not implemented");
	}

	public String getRawText(String key) {
		return this.propertiesResource.getString(key);
	}

	public String getRawText(Locale locale, String key) {
		return this.propertiesResource.getString(key);
	}

	public Map<String, String> getAllTranslationsForPrefix(String prefix) {
		return null;
	}

	public Map<String, String> getAllTranslationsForPrefix(String prefix, Locale locale) {
		return null;
	}
	
	/**
	 * The stream is closed in finally even if parsing fails.
	 */
	private void readPropertiesFile(final String propertiesFile) throws IOException{
		final FileInputStream fis = new FileInputStream(propertiesFile);
		try {
			this.propertiesResource = new PropertyResourceBundle(fis);
		} finally {
			fis.close();
		}
	}

}
