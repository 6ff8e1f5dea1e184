/*
 * Produces SpringXmlBuilder instances; creation can fail with SpringXmlBuilderException.
 */
package com.atlassian.maven.plugins.amps.xml;

public interface SpringXmlBuilderFactory {
    SpringXmlBuilder create() throws SpringXmlBuilderException;
}
