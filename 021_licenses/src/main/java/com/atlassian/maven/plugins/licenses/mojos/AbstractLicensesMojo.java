/*
 * Shared base for the license goals: it resolves the project's transitive dependencies, including
 * artifacts of other reactor projects, with configured scope and glob exclusions. It then builds
 * each dependency's project model from the repositories and feeds it to a ProjectVisitor. It also
 * finds a license URL for an artifact by trying, in order, a "licenses" zip artifact in the
 * repositories, the POM license URL, and well-known entries inside the artifact's jar in the local
 * repository. Exclusion lists may come from list parameters or from comma-separated strings, and
 * are normalised into lists before the filter is built.
 */
package com.atlassian.maven.plugins.licenses.mojos;

import com.atlassian.maven.plugins.licenses.ArtifactExclusionFilter;
import com.atlassian.maven.plugins.licenses.ProjectVisitor;

import java.io.File;
import java.net.URI;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarFile;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.artifact.resolver.filter.ArtifactFilter;
import org.apache.maven.model.License;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.oro.text.regex.MalformedPatternException;

/**
 * Abstract mojo for the license plugin
 */
public abstract class AbstractLicensesMojo extends AbstractMojo
{
    /**
     * Jar entries probed in this order when no usable license URL is known; the first entry
     * present wins.
     */
    protected static final List LICENSE_PATH_OPTIONS = Arrays.asList(new String[] { "LICENSE", "LICENSE.txt", "META-INF/LICENSE",
                "META-INF/LICENSE.txt", "license", "license.txt", "META-INF/license", "META-INF/license.txt" });

    /**
     * The artifact resolver
     *
     * @parameter expression="${component.org.apache.maven.artifact.resolver.ArtifactResolver}"
     * @required
     * @readonly
     */
    protected ArtifactResolver resolver;

    /**
     * The local ArtifactRepository (to resolve artifacts from).
     *
     * @parameter expression="${localRepository}"
     * @required
     * @readonly
     */
    protected ArtifactRepository localRepository;

    /**
     * The remote ArtifactRepository (to resolve artifacts from).
     *
     * @parameter expression="${project.remoteArtifactRepositories}"
     * @required
     * @readonly
     */
    protected List remoteRepositories;

    /**
     * @parameter expression="${component.org.apache.maven.artifact.factory.ArtifactFactory}"
     * @required
     * @readonly
     */
    protected ArtifactFactory artifactFactory;

    /**
     * @parameter expression="${component.org.apache.maven.artifact.metadata.ArtifactMetadataSource}"
     * @required
     * @readonly
     */
    protected ArtifactMetadataSource artifactMetadataSource;

    /**
     * @parameter expression="${component.org.apache.maven.project.MavenProjectBuilder}"
     * @required
     * @readonly
     */
    protected MavenProjectBuilder mavenProjectBuilder;

    /**
     * @parameter default-value="${project}"
     * @required
     * @readonly
     */
    protected MavenProject project;

    /**
     * List of scopes whose artifacts should not be included in the license bundle.
     *
     * @parameter expression="${excludedScopeList}"
     */
    protected List excludedScopeList;

    /**
     * Comma-separated scopes whose artifacts should not be included in the license bundle. Used when
     * excludedScopeList is not set.
     *
     * @parameter expression="${excludedScopes}" default-value="test,provided,system"
     */
    protected String excludedScopes;

    /**
     * List of artifacts that should not be included in the license bundle. Glob pattern, e.g. rhino:js:1.6R5 or xml-apis:*:*.
     *
     * @parameter expression="${excludedLibraryList}"
     */
    protected List excludedLibraryList;

    /**
     * Comma-separated artifacts that should not be included in the license bundle. Used when
     * excludedLibraryList is not set.
     *
     * @parameter expression="${excludedLibraries}"
     */
    protected String excludedLibraries;

    /**
     * @parameter default-value="${reactorProjects}"
     * @required
     * @readonly
     */
    private List reactorProjects;

    /**
     * @parameter
     */
    protected boolean aggregate;

    /**
     * The license bundle of a project shares its coordinates and is typed "zip" with classifier
     * "licenses".
     */
    protected Artifact getLicenseArtifactForProject(MavenProject project)
    {
        return artifactFactory.createArtifactWithClassifier(project.getGroupId(), project.getArtifactId(), project.getVersion(), "zip", LICENSE_TYPE);
    }

    /**
     * Calls onInit once with the dependency count, visit once per resolved dependency, then
     * onComplete; any failure skips onComplete.
     */
    protected void visitDependencyProjects(ProjectVisitor visitor) throws MojoExecutionException
    {
        // In aggregate mode only the execution-root project walks the dependencies; other modules
        // return without calling the visitor at all.
        if (aggregate && !project.isExecutionRoot())
            return;

        Set dependencies = resolveDependencies();

        visitor.onInit(dependencies.size());

        for (Iterator iterator = dependencies.iterator(); iterator.hasNext();)
        {
            Artifact depArtifact = (Artifact) iterator.next();
            try
            {
                // The dependency's POM is read from the repositories so the visitor receives its
                // full model, such as its declared licenses.
                MavenProject depProject = mavenProjectBuilder.buildFromRepository(depArtifact, remoteRepositories, localRepository);

                visitor.visit(depProject);
            }
            catch (ProjectBuildingException e)
            {
                // A single unbuildable dependency aborts the whole walk instead of being skipped.
                throw new MojoExecutionException("Failed to build a project for artifact: " + depArtifact, e);
            }
        }
        visitor.onComplete();
    }

    /**
     * Returns the first source found: a resolved license artifact, then the POM license URL, then
     * an entry inside the artifact's jar; may return null.
     */
    protected String createValidLicenseUrl(License license, Artifact artifact)
    {
        String urlString = findLicenseInRepository(artifact);
        if (urlString != null)
            return urlString;

        if (license != null)
        {
            urlString = license.getUrl();
        }

        // A missing URL or one starting with a slash or backslash is treated as a path inside the
        // jar; for example "/LICENSE.txt" is looked up as "META-INF/LICENSE.txt".
        if (urlString == null || urlString.startsWith("/") || urlString.startsWith("\\"))
        {
            return findLicenseInJar(artifact, urlString);
        }
        return urlString;
    }

    /**
     * Resolves the artifact's "licenses" zip and returns its local file URL, or its download URL
     * when no file was resolved; returns null when resolution fails.
     */
    protected String findLicenseInRepository(Artifact artifact)
    {
        final Artifact licenseArtifact = artifactFactory.createArtifactWithClassifier(artifact.getGroupId(),
                    artifact.getArtifactId(), artifact.getVersion(), "zip", LICENSE_TYPE);
        try
        {
            resolver.resolve(licenseArtifact, remoteRepositories, localRepository);
            if (licenseArtifact.getFile() == null)
            {
                return licenseArtifact.getDownloadUrl();
            }
            else
            {
                try
                {
                    return licenseArtifact.getFile().toURL().toString();
                }
                catch (MalformedURLException e)
                {
                    getLog().warn("Failed to convert " + licenseArtifact.getFile() + " to a URL", e);
                    // Falls back to a hand-built "file:" string so a resolved file still yields a
                    // usable location.
                    return "file:" + licenseArtifact.getFile().getAbsolutePath();
                }
            }
        }
        catch (ArtifactResolutionException e)
        {
            // Resolution errors are logged at info, while a plain not-found case is logged only at
            // debug.
            getLog().info("Failed to resolve license artifact " + licenseArtifact, e);
            return null;
        }
        catch (ArtifactNotFoundException e)
        {
            if (getLog().isDebugEnabled())
                getLog().debug("License artifact " + licenseArtifact + " is not found", e);
            return null;
        }
    }

    /**
     * Builds a jar URL of the form "jar:file:.../a-1.0.jar!/META-INF/LICENSE" for the artifact's
     * file in the local repository, or returns null if no candidate entry exists.
     */
    private String findLicenseInJar(Artifact artifact, String filePath)
    {
        // The jar is located by the local repository layout; the remote repositories are not
        // consulted here.
        String jarPath = "jar:" + new File(localRepository.getBasedir(), localRepository.pathOf(artifact)).toURI();
        if (filePath != null && filePath.length() != 0)
        {
            // A given path is placed under META-INF, so "/COPYING" becomes "META-INF/COPYING",
            // before the standard candidates are tried.
            if (filePath.startsWith("/") || filePath.startsWith("\\"))
            {
                filePath = "META-INF" + filePath;
            }
            else filePath = "META-INF/" + filePath;

            final String url = toUrl(jarPath, filePath);
            if (url != null)
                return url;
        }

        for (Iterator iter = LICENSE_PATH_OPTIONS.iterator(); iter.hasNext();)
        {
            final String path = (String) iter.next();
            final String url = toUrl(jarPath, path);
            if (url != null)
                return url;
        }
        return null;
    }

    /**
     * Checks that the entry exists in the jar and returns the combined "!/" URL; any problem
     * yields null.
     */
    private String toUrl(String jarPath, String entry)
    {
        try
        {
            // Strips the "jar:" prefix to recover the file URI that was built in findLicenseInJar.
            final JarFile jar = new JarFile(new File(URI.create(jarPath.substring("jar:".length()))));
            final boolean found = jar.getEntry(entry) != null;
            // The jar is closed before the result is returned, so no file handle is kept for the
            // returned URL.
            jar.close();
            if (found)
            {
                return jarPath + "!/" + entry;
            }

            if (getLog().isDebugEnabled())
                getLog().debug("Entry " + entry + " is not found in " + jarPath);

            return null;
        }
        catch (Exception e)
        {
            // A missing jar file or an unparsable URI is only a debug-level miss, so callers
            // simply try the next candidate.
            if (getLog().isDebugEnabled())
                getLog().debug("Path is invalid: " + jarPath, e);

            return null;
        }
    }

    /**
     * Returns the full transitive artifact set, with exclusions applied, that
     * visitDependencyProjects walks.
     */
    private Set resolveDependencies() throws MojoExecutionException
    {
        // Starts from the direct dependencies only, in a sorted set so duplicates added below
        // collapse.
        Set dependencies = new TreeSet(project.getDependencyArtifacts());

        for (Iterator i = reactorProjects.iterator(); i.hasNext();)
        {
            MavenProject subProject = (MavenProject) i.next();

            // The reference check keeps the current project from listing itself; every other
            // reactor module's artifact is added as a root.
            if (subProject != project)
            {
                getLog().info("Aggregating dependency for " + subProject.getName());
                dependencies.add(subProject.getArtifact());
            }
        }

        try
        {
            ArtifactFilter filter = createExclusionFilter();
            // The exclusion filter is applied during transitive resolution, so anything reachable
            // only through an excluded artifact is also left out.
            return resolver.resolveTransitively(dependencies, project.getArtifact(), localRepository, remoteRepositories, artifactMetadataSource, filter).getArtifacts();
        }
        catch (MalformedPatternException e)
        {
            throw new MojoExecutionException("Failed to parse an exclusion filter", e);
        }
        catch (ArtifactResolutionException e)
        {
            throw new MojoExecutionException("Failed to resolve transitively.", e);
        }
        catch (ArtifactNotFoundException e)
        {
            throw new MojoExecutionException("Failed to resolve transitively.", e);
        }
    }

    /**
     * Must run before the lists are read, because it converts the comma-separated parameters into
     * lists.
     */
    protected ArtifactExclusionFilter createExclusionFilter() throws MalformedPatternException
    {
        validateExclusionList();
        return new ArtifactExclusionFilter(excludedLibraryList, excludedScopeList);
    }

    private void validateExclusionList()
    {
        // The results are stored back into the fields, so later calls reuse the same lists.
        excludedScopeList = fillListIfNull(excludedScopes, excludedScopeList);
        excludedLibraryList = fillListIfNull(excludedLibraries, excludedLibraryList);
    }

    /**
     * Returns the given list untouched when it is set; otherwise splits the string on commas, so
     * "test,provided,system" gives three scopes and "a,,b" gives two entries. Tokens are not
     * trimmed, and a null or empty string gives an empty list.
     */
    private static List fillListIfNull(String csvString, List list)
    {
        if (list == null)
        {
            list = new ArrayList();
            if (csvString != null && csvString.length() > 0)
            {
                final StringTokenizer tokenizer = new StringTokenizer(csvString, ",");
                while (tokenizer.hasMoreTokens())
                {
                    list.add(tokenizer.nextToken());
                }
            }
        }
        return list;
    }

    /**
     * Classifier that marks license artifacts, both when resolving them and when naming the
     * packaged jar.
     */
    public static final String LICENSE_TYPE = "licenses";

}
