/*
 * Creates the IdProvider that each new Spring XML builder uses.
 */
package com.atlassian.maven.plugins.amps.xml;

interface IdProviderFactory {
    IdProvider create();
}
