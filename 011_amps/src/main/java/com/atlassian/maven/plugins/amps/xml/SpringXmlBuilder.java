package com.atlassian.maven.plugins.amps.xml;

import com.atlassian.plugins.codegen.ComponentDeclaration;

import java.io.Writer;

/**
 * Generates a Spring XML configuration file for use in a Spring-OSGi plugin.
 * <p>
 * Adds components to the generated xml along with the necessary osgi:service declarations.
 * <p>
 * Note that a single builder instance cannot produce multiple distinct Spring XML configurations.
 */
public interface SpringXmlBuilder {
    /**
     * Add a component declaration to the configuration.
     *
     * @param componentDeclaration the component declaration
     * @return the builder, for chaining
     */
    SpringXmlBuilder addComponent(ComponentDeclaration componentDeclaration)
            throws SpringXmlBuilderException;

    /**
     * Generate the Spring XML configuration file.
     *
     * @param writer a writer to which the configuration will be written.
     */
    void build(Writer writer) throws SpringXmlBuilderException;
}
