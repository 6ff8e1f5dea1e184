/*
 * Describes one testcase element, with classname and name attributes and its failure children. The
 * empty constructor is there for JAXB.
 */
package com.atlassian.maven.plugins.junit;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TestCase {

    @XmlAttribute(name = "classname", required = true)
    public String className;

    @XmlAttribute(required = true)
    public String name;

    @XmlElement(name = "failure")
    public List<Failure> failures;

    public TestCase() {
    }

    public TestCase(String className, String name, Failure failure) {
        this.className = className;
        this.name = name;
        // This constructor always stores exactly one failure, so every case built through it is
        // reported as failed.
        this.failures = Collections.singletonList(failure);
    }
}
