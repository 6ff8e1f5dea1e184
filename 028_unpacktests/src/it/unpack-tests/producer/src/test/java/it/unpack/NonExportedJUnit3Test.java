/*
 * JUnit 3 test carrying the plugin package's NonExportedJUnit3Test annotation.
 */
package it.unpack;

import junit.framework.TestCase;

@com.atlassian.maven.plugins.unpacktests.NonExportedJUnit3Test
public class NonExportedJUnit3Test extends TestCase {
    public void testRuns() {}
}
