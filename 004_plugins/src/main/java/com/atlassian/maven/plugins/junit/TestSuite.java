/*
 * Root testsuite element of the report, with a name attribute and one testcase child per list
 * entry. Field access means JAXB reads the public fields directly.
 */
package com.atlassian.maven.plugins.junit;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "testsuite")
public class TestSuite {
    @XmlAttribute(required = true)
    public String name;
    @XmlElement(name = "testcase")
    public List<TestCase> testCases;

    public TestSuite() {
    }

    public TestSuite(String name, List<TestCase> testCases) {
        this.name = name;
        // The list is stored as given rather than copied, and an empty list writes a suite with no
        // testcase children.
        this.testCases = testCases;
    }
}
