package com.atlassian.maven.plugins.unpacktests;

/**
 * Java 5.0 marker to denote that the class is a JUnit3 test which should be excluded from being packaged in the
 * Test JAR. JUnit4 style tests which have the test annotation are already excluded, so it's only for JUnit3
 * tests that this is necessary.
 */
public @interface NonExportedJUnit3Test {
}
