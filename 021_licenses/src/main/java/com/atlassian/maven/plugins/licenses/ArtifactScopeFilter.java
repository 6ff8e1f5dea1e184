/*
 * Scope filter that reports an artifact as matching when its scope equals the configured string
 * exactly; ArtifactExclusionFilter inverts that match to exclude such artifacts.
 */
package com.atlassian.maven.plugins.licenses;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.resolver.filter.ArtifactFilter;

/**
 * Excludes Artifacts within a specified scope
 */
public class ArtifactScopeFilter implements ArtifactFilter
{

    private final String scope;

    public ArtifactScopeFilter(String scopeStr)
    {
        this.scope = scopeStr;
    }

    public boolean include(Artifact artifact)
    {
        // An artifact with a null scope never matches, because equals is called on the configured
        // scope and not on the artifact's.
        return scope.equals(artifact.getScope());
    }

}
