/*
 * Shared base for the dependency mojos: holds the injected resolver, repositories, project and
 * helper plus the scope and exclusion settings, and implements the Mojo log and plugin context
 * accessors as plain getters and setters. Subclasses supply execute and call resolveAllArtifacts,
 * which filters the project's dependency artifacts by scope and artifact id and resolves any that
 * have no file yet.
 */
package com.atlassian.maven.plugins;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.plugin.ContextEnabled;
import org.apache.maven.plugin.Mojo;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;

/**
 * Base for mojos that resolve and inspect the project's dependency artifacts
 * of a given scope.
 */
public abstract class DependencyInspectingMojo implements Mojo, ContextEnabled
{
    /**
     * Set by Maven through setLog before execute; subclasses log through this field directly, so
     * it is null until then.
     */
    protected Log log;
    /**
     * Artifact resolver.
     */
    @Component
    protected ArtifactResolver artifactResolver;

    /**
     * A comma-separated list of artifact IDs to exclude from the artifact list file.
     */
    @Parameter(defaultValue = "")
    private String excludeArtifactIds;

    /**
     * The scope of artifacts to include.
     */
    @Parameter(defaultValue = "runtime")
    private String includeScope;

    /**
     * Local maven repository.
     */
    @Parameter( defaultValue = "${localRepository}", required = true, readonly = true)
    protected ArtifactRepository localRepository;

    /**
     * Plugin context map stored for Maven; nothing here reads it.
     */
    private Map pluginContext;

    /**
     * The Maven project.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    protected MavenProject project;

    /**
     * Helper for attaching files to the project.
     */
    @Component
    protected MavenProjectHelper projectHelper;

    /**
     * Remote repositories that can be searched for artifacts not available locally.
     */
    @Parameter(defaultValue = "${project.remoteArtifactRepositories}")
    protected List<ArtifactRepository> remoteRepositories;

    /**
     * No-argument constructor used when Maven instantiates the mojo and injects the fields.
     */
    public DependencyInspectingMojo() {
    }

    /**
     * Package-private constructor behind the subclasses' test constructors; log and plugin context
     * are left unset.
     */
    DependencyInspectingMojo(ArtifactResolver artifactResolver, String excludeArtifactIds, String includeScope,
                             ArtifactRepository localRepository,
                             MavenProject project, MavenProjectHelper projectHelper,
                             List<ArtifactRepository> remoteRepositories)
    {
        this.artifactResolver = artifactResolver;

        this.excludeArtifactIds = excludeArtifactIds;
        this.includeScope = includeScope;

        this.localRepository = localRepository;
        this.project = project;
        this.projectHelper = projectHelper;
        this.remoteRepositories = remoteRepositories;
    }

    @Override
    public Log getLog()
    {
        return log;
    }

    @Override
    public void setLog(Log log)
    {
        this.log = log;
    }

    @Override
    public Map getPluginContext()
    {
        return pluginContext;
    }

    @Override
    public void setPluginContext(Map value)
    {
        pluginContext = value;
    }

    List<Artifact> resolveAllArtifacts()
    {
        // Splits the ids on commas without trimming, so "a,b" excludes a and b while "a, b"
        // excludes a and " b". A null setting gives no exclusions; an empty one adds only the
        // empty string.
        Set<String> exclusions = new HashSet<>(Arrays.asList(excludeArtifactIds == null ? new String[0] : excludeArtifactIds.split(",")));
        for (String excludedId : exclusions) {
            log.debug("Excluding artifacts with artifact id " + excludedId);
        }

        // Keeps an artifact only when its scope equals includeScope exactly, so artifacts of any
        // other scope are left out.
        List<Artifact> allArtifacts = project.getDependencyArtifacts().stream()
                .filter(it -> it.getScope().equals(includeScope) && !exclusions.contains(it.getArtifactId()))
                .collect(Collectors.toList());

        log.debug("Considering all dependencies with '" + includeScope + "' scope");

        allArtifacts.forEach(artifact -> {
            // Only artifacts without a file are resolved; the resolved flag is cleared first so
            // the resolver treats them as unresolved.
            if (artifact.getFile() == null)
            {
                artifact.setResolved(false);
                try
                {
                    // This will resolve the artifact
                    artifactResolver.resolve(artifact, remoteRepositories, localRepository);
                }
                catch (ArtifactResolutionException | ArtifactNotFoundException e)
                {
                    // The forEach lambda cannot throw checked exceptions, so resolution failures
                    // leave as an unchecked RuntimeException and stop the whole mojo.
                    throw new RuntimeException(e);
                }
            }
        });

        // Each returned artifact either had a file already or went through the resolver.
        return allArtifacts;
    }
}
