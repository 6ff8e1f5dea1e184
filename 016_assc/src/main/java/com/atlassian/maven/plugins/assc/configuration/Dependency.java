/*
 * Exposes a dependency's group, artifact, version and scope as string getters.
 */
package com.atlassian.maven.plugins.assc.configuration;

public interface Dependency {
    public String getGroupId();
    public String getArtifactId();
    public String getVersion();
    public String getScope();
}
