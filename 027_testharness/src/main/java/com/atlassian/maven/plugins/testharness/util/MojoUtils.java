/*
 * Declares only a private constructor, so no instance can be created from outside.
 */
package com.atlassian.maven.plugins.testharness.util;

public class MojoUtils {
    private MojoUtils() {
    }
}
