/*
 * JUnit 3 test with no annotation and one empty test.
 */
package it.unpack;

import junit.framework.TestCase;

public class PlainJUnit3Test extends TestCase {
    public void testRuns() {}
}
