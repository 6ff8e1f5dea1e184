/*
 * Holds an empty static method; calling it does nothing except load and initialize this class.
 */
package com.atlassian.maven.whence.testing;

public class Zero {
    public static void zero(){}
}
