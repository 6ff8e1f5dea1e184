/*
 * Failure element of the XML report, with its message written as an attribute.
 */
package com.atlassian.maven.plugins.junit;

import javax.xml.bind.annotation.XmlAttribute;

public class Failure {

    @XmlAttribute
    public String message;

    public Failure() {
    }

    public Failure(String message) {
        this.message = message;
    }
}
