/*
 * Checks that fromString returns null for input not in the five-field list format.
 */
package com.atlassian.maven.plugins;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ArtifactUtilTest {
    @Test
    public void linesNotInTheListFormatDecodeToNull() {
        // A null factory is enough here because fromString rejects every one of these lines before
        // it calls the factory.
        ArtifactUtil util = new ArtifactUtil(null);
        assertNull(util.fromString(""));
        assertNull(util.fromString("g:a:1.0"));
        assertNull(util.fromString("g:a:1.0:jar:sources:extra"));
        assertNull(util.fromString("g::1.0:jar:"));
    }
}
