/*
 * Maven goal that resolves two versions of one artifact, each with its compile-scope transitive
 * dependencies, compares their APIs through an engine and fails the build when the engine reports
 * errors. execute handles the old version first, then the new one, with the same three steps.
 * createArtifact turns the configured dependency into a jar artifact. buildProjectForArtifact
 * loads its project model for managed versions, and resolveArtifactDependencies downloads it and
 * gathers classpath paths. The results, trimmed include and exclude patterns and an optional
 * suppressions path go into an EngineSettings, and EngineFactory builds the engine whose error
 * list decides the outcome.
 */
package com.atlassian.maven.plugins.apicompat;

import com.atlassian.maven.plugins.apicompat.engine.Engine;
import com.atlassian.maven.plugins.apicompat.engine.EngineFactory;
import com.atlassian.maven.plugins.apicompat.engine.EngineSettings;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolutionRequest;
import org.apache.maven.artifact.resolver.ArtifactResolutionResult;
import org.apache.maven.artifact.resolver.filter.CumulativeScopeArtifactFilter;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.DefaultProjectBuildingRequest;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.project.ProjectBuildingRequest;
import org.apache.maven.repository.RepositorySystem;

@Mojo(name = "check")
public class ApiCompatMojo extends AbstractMojo
{
    /**
     * Each version must carry a dependency coordinate; createArtifact rejects a missing one and
     * names this parameter in the message.
     */
    @Parameter(required = true)
    private Version oldVersion;
    @Parameter(required = true)
    private Version newVersion;

    /**
     * {@code true} iff you want any referenced types to also be checked for compatibility.
     */
    @Parameter
    private boolean traverse;

    /**
     * A file for suppressing errors.  This is either a file, or a directory containing all the files.
     */
    @Parameter
    private File suppressionsFile;

    /**
     * Patterns of packages to include.
     */
    @Parameter
    private List<String> includes;

    /**
     * Patterns of packages to exclude.
     */
    @Parameter
    private List<String> excludes;

    /**
     * Local and remote repositories are passed unchanged into every resolution request built by
     * resolveArtifactDependencies.
     */
    @Parameter(defaultValue = "${localRepository}")
    private ArtifactRepository localRepository;

    @Parameter(defaultValue = "${project.remoteArtifactRepositories}")
    private List<ArtifactRepository> artifactRepositories;

    /**
     * Its project building request is the template that buildProjectForArtifact copies for each
     * version.
     */
    @Parameter(defaultValue = "${session}", readonly = true, required = true)
    private MavenSession session;

    /**
     * Used both to create the jar artifacts and to run their transitive resolution.
     */
    @Component
    private RepositorySystem repositorySystem;

    @Component
    private ProjectBuilder projectBuilder;

    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // Separate sets keep each side's classpath apart, and a path that two dependencies share
        // is stored once.
        final Set<String> oldClasspathEntries = new HashSet<String>();
        final Set<String> newClasspathEntries = new HashSet<String>();

        final Artifact oldArtifact = createArtifact(oldVersion, "oldVersion");
        final MavenProject oldProject = buildProjectForArtifact(oldArtifact);
        final File oldJar = resolveArtifactDependencies(oldArtifact, oldProject, oldClasspathEntries);

        final Artifact newArtifact = createArtifact(newVersion, "newVersion");
        final MavenProject newProject = buildProjectForArtifact(newArtifact);
        final File newJar = resolveArtifactDependencies(newArtifact, newProject, newClasspathEntries);

        getLog().info("Comparing old " + oldArtifact + " against new " + newArtifact);
        getLog().info("Using includes " + includes);
        getLog().info("Using excludes " + excludes);
        // The visibility scope is fixed at PROTECTED here rather than taken from a parameter; the
        // version strings come from the resolved artifacts.
        final EngineSettings settings = new EngineSettings(getLog(), EngineSettings.Scope.PROTECTED,
                oldJar, oldArtifact.getVersion(),
                newJar, newArtifact.getVersion(), traverse);

        addPatterns(includes, settings::addInclude);
        addPatterns(excludes, settings::addExclude);
        settings.addOldClasspathEntries(oldClasspathEntries);
        settings.addNewClasspathEntries(newClasspathEntries);
        // With no parameter, suppressions are skipped; a path is accepted when it is a readable
        // regular file or any directory, and anything else fails the goal before the engine is
        // built.
        if (null != suppressionsFile) {
            if ((!suppressionsFile.isFile() || !suppressionsFile.canRead()) && !suppressionsFile.isDirectory()) {
                throw new MojoFailureException("Unable to read the suppressionsFile: " + suppressionsFile.getAbsolutePath());
            } else {
                settings.setSuppressionsFile(suppressionsFile);
            }
        }
        getLog().debug("settings = " + settings);
        final Engine engine = buildEngine(settings);
        // An empty list means success; otherwise every message is logged as a warning and the goal
        // fails, e.g. three messages give "Found 3 compatibility errors".
        final List<String> results = engine.process();

        if (!results.isEmpty()) {
            getLog().warn("Compatibility errors found:");
            results.forEach(err -> getLog().warn(err));
            throw new MojoExecutionException(String.format("Found %d compatibility errors", results.size()));
        }
    }

    /**
     * An IOException while constructing the engine becomes a goal failure whose message attributes
     * it to the suppressions file.
     */
    private Engine buildEngine(final EngineSettings settings) throws MojoFailureException
    {
        try {
            return EngineFactory.build(settings);
        } catch (IOException e) {
            throw new MojoFailureException("Unable to read the suppressions file", e);
        }
    }

    /**
     * A null list adds nothing; null elements are dropped and the rest trimmed, so [" com.foo.* ",
     * "", null] passes only "com.foo.*" to the consumer.
     */
    private void addPatterns(final List<String> patterns, Consumer<String> addPattern)
    {
        if (null != patterns) {
            patterns.stream()
                    .filter(v -> v != null)
                    .map(String::trim)
                    .filter(v -> v.length() > 0)
                    .forEach(addPattern);
        }
    }

    /**
     * The artifact is always typed "jar"; a Version without a dependency fails the goal, naming
     * paramName such as "oldVersion".
     */
    private Artifact createArtifact(final Version version, final String paramName) throws MojoFailureException
    {
        if (null == version.getDependency()) {
            throw new MojoFailureException(String.format("For parameter '%s', need to specify a dependency", paramName));
        }
        final Dependency dependency = version.getDependency();
        return repositorySystem.createArtifact(dependency.getGroupId(), dependency.getArtifactId(),
                    dependency.getVersion(), "jar");
    }

    private MavenProject buildProjectForArtifact(final Artifact artifact) throws MojoExecutionException
    {
        // Working on a copy leaves the session's request untouched, and clearing its project means
        // the copy no longer carries the current project.
        final ProjectBuildingRequest request = new DefaultProjectBuildingRequest(session.getProjectBuildingRequest());
        request.setProject(null);
        try {
            return projectBuilder.build(artifact, request).getProject();
        } catch (ProjectBuildingException e) {
            throw new MojoExecutionException("Error while building project", e);
        }
    }

    /**
     * Resolves the artifact transitively, applying the built project's managed versions, and keeps
     * only dependencies that pass the cumulative compile-scope filter. Each resolved file's
     * absolute path is added to classpathEntries. The returned jar is the file that resolution
     * attached to the artifact; an artifact or dependency that does not resolve fails the goal.
     */
    private File resolveArtifactDependencies(final Artifact artifact,
                                             final MavenProject project,
                                             final Set<String> classpathEntries) throws MojoExecutionException
    {
        final ArtifactResolutionRequest request = new ArtifactResolutionRequest();
        request.setArtifact(artifact);
        request.setLocalRepository(localRepository);
        request.setRemoteRepositories(artifactRepositories);
        request.setResolveTransitively(true);
        request.setManagedVersionMap(project.getManagedVersionMap());
        request.setCollectionFilter(new CumulativeScopeArtifactFilter(Collections.singletonList("compile")));
        final ArtifactResolutionResult result = repositorySystem.resolve(request);
        if (result.hasExceptions() || result.hasMissingArtifacts()) {
            throw new MojoExecutionException("Could not resolve " + artifact + " and its dependencies: missing "
                    + result.getMissingArtifacts() + ", errors " + result.getExceptions());
        }
        // Every resolved artifact, the main one included, contributes its absolute path to the
        // caller's set.
        classpathEntries.addAll(result.getArtifacts().stream()
                .map(dep -> dep.getFile().getAbsolutePath())
                .collect(Collectors.toList()));
        return artifact.getFile();
    }
}
