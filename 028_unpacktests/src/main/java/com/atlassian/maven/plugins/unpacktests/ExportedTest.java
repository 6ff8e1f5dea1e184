package com.atlassian.maven.plugins.unpacktests;

/**
 * Marks a test class that should be kept when test JARs are unpacked.
 */
public @interface ExportedTest {
}
