/*
 * Fluent builder that sets the group, artifact, version and scope on one Maven Dependency and
 * returns it. build hands back the same instance on every call, so setter calls made after build
 * also change dependencies that were already returned.
 */
package com.atlassian.maven.plugins.assc.configuration;

import org.apache.maven.model.Dependency;

/**
 * Builds a Maven model dependency from its coordinates and scope.
 */
public class DependencyBuilder
{
    private final Dependency dependency = new Dependency();

    public DependencyBuilder groupId(final String groupId)
    {
        dependency.setGroupId(groupId);
        return this;
    }

    public DependencyBuilder artifactId(final String artifactId)
    {
        dependency.setArtifactId(artifactId);
        return this;
    }

    public DependencyBuilder version(final String version)
    {
        dependency.setVersion(version);
        return this;
    }

    public DependencyBuilder scope(final String scope)
    {
        dependency.setScope(scope);
        return this;
    }

    public Dependency build()
    {
        return dependency;
    }
}
