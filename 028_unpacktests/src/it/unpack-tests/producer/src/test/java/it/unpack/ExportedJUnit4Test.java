/*
 * JUnit 4 test marked @ExportedTest that depends on Helper, another test-source class.
 */
package it.unpack;

import static org.junit.Assert.assertEquals;

import com.atlassian.maven.plugins.unpacktests.ExportedTest;
import org.junit.Test;

@ExportedTest
public class ExportedJUnit4Test {
    @Test
    public void runs() { assertEquals(42, Helper.answer()); }
}
