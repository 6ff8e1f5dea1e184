/*
 * Holds the property keys for sandbox metadata: the release goal writes the SCM, workspace and
 * branch entries, and the promote goal writes and checks promoted.
 */
package com.atlassian.maven.plugins.sandbox;

public class SandboxMetadataProperties {
    public static final String PROMOTED_STATUS = "promoted";

    public static final String SCM_DEVELOPER_CONNECTION = "scm.developerConnection";
    public static final String SCM_CONNECTION = "scm.connection";
    public static final String WORKSPACE = "workspace";
    public static final String BRANCH = "branch";

    private SandboxMetadataProperties() {
    }
}
