/*
 * Loading this class runs Zero.zero() once from a static initializer; one() itself does nothing.
 */
package com.atlassian.maven.whence.testing.one;

import com.atlassian.maven.whence.testing.Zero;

public class One {
    static {
        Zero.zero();
    }

    public static void one(){}
}
