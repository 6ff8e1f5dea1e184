/*
 * Checked exception that carries a message and the underlying XML or I/O cause.
 */
package com.atlassian.maven.plugins.amps.xml;

public class SpringXmlBuilderException extends Exception {
    SpringXmlBuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
