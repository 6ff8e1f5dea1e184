/*
 * Maps each Maven generation to the short key, mvn2 or mvn3, that script helpers look up.
 */
package com.atlassian.maven.plugins.sourcerelease.util;

/**
 * Helper for maven version specific behaviour
 */
public enum MavenVersion
{
    MAVEN2("mvn2"), MAVEN3("mvn3");

    private final String cmd;

    MavenVersion(final String cmd)
    {
        this.cmd = cmd;
    }

    public String getCmd() {
        return cmd;
    }
}
