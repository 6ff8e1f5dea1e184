/*
 * JUnit 4 test with no annotation and one empty test.
 */
package it.unpack;

import org.junit.Test;

public class PlainJUnit4Test {
    @Test
    public void runs() {}
}
