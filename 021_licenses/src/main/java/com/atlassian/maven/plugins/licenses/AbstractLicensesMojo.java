package com.atlassian.maven.plugins.licenses;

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
 * Base for the license goals. It resolves the dependencies transitively, builds a project model
 * for each one, hands each model to a ProjectVisitor, and finds a license URL for an artifact.
 */
public abstract class AbstractLicensesMojo extends AbstractMojo
{
    /**
     * Entries probed in this order inside a dependency jar. The first one present wins, so
     * upper-case names are found before lower-case ones.
     */
    protected final static List LICENSE_PATH_OPTIONS = Arrays.asList(new String[]
                                                                         {
                                                                             "LICENSE",
                                                                             "LICENSE.txt",
                                                                             "META-INF/LICENSE",
                                                                             "META-INF/LICENSE.txt",

                                                                             "license",
                                                                             "license.txt",
                                                                             "META-INF/license",
                                                                             "META-INF/license.txt"
                                                                         });

    /**
     * Type of the separate license artifact, which shares the dependency's group id, artifact id
     * and version.
     */
    public static final String LICENSE_TYPE = "license";

    /**
     * @component
     * @required
     * @readonly
     */
    protected ArtifactResolver resolver;

    /**
     * @parameter default-value="${localRepository}"
     * @required
     * @readonly
     */
    protected ArtifactRepository localRepository;

    /**
     * @parameter default-value="${project.remoteArtifactRepositories}"
     * @required
     * @readonly
     */
    protected List remoteRepositories;

    /**
     * @component
     * @required
     * @readonly
     */
    protected ArtifactFactory artifactFactory;

    /**
     * @component
     * @required
     * @readonly
     */
    protected ArtifactMetadataSource artifactMetadataSource;

    /**
     * @component
     * @required
     * @readonly
     */
    protected MavenProjectBuilder mavenProjectBuilder;

    /**
     * @component
     * @required
     * @readonly
     */
    private MavenProject project;

    /**
     * The list of scopes excluded from the license printing/validation
     * @parameter
     */
    protected List excludedScopeList;

    /**
     * Use "excludedScopeList" instead
     * @parameter
     * @deprecated
     */
    protected String excludedScopes;

    /**
     * The list of libraries excluded from the license printing/validation
     * @parameter
     */
    protected List excludedLibraryList;

    /**
     * @parameter
     * @deprecated Use "excludedLibraryList" instead
     */
    protected String excludedLibraries;

    /**
     * @parameter default-value="${reactorProjects}"
     * @required
     * @readonly
     */
    private List reactorProjects;

    /**
     * Controls whether to perform an aggregation. If true the precess will be performed
     * only on the execution root project during a multi-module build with all dependencies
     * of the modules taken into account.
     *
     * @parameter default-value="false"
     */
    protected boolean  aggregate;

    /**
     * Iterates through all dependency projects and passes them to the visitor.
     *
     * @param visitor visitor to pass projects to.
     * @throws org.apache.maven.plugin.MojoExecutionException
     */
    protected void visitDependencyProjects(ProjectVisitor visitor) throws MojoExecutionException
    {
        // When aggregating let's skip all projects that are not a root
        if (aggregate && !project.isExecutionRoot())
        {
            // A non-root module returns before onInit, so its visitor gets no callbacks at all.
            // The root alone covers every reactor module's dependencies.
            return;
        }

        final Set dependencies = resolveDependencies();

        // Counts the artifacts left after the exclusion filter, which is the number of visit calls
        // that follow.
        visitor.onInit(dependencies.size());

        for (Iterator iterator = dependencies.iterator(); iterator.hasNext();)
        {
            Artifact depArtifact = (Artifact) iterator.next();
            try
            {
                // One dependency that cannot be built aborts the whole run. Visits already made
                // keep their side effects, and onComplete is not reached.
                final MavenProject depProject = mavenProjectBuilder.buildFromRepository(depArtifact, remoteRepositories, localRepository);
                visitor.visit(depProject);
            }
            catch (ProjectBuildingException e)
            {
                throw new MojoExecutionException("Failed to build a project for artifact: " + depArtifact, e);
            }
        }

        visitor.onComplete();
    }

    /**
     * Obtains and validates license URL.
     *
     * @param license     a license object
     * @param artifact    maven artifact
     * @return url for a valid reachable license. Can be relative path to a file
     */
    protected String createValidLicenseUrl(License license, Artifact artifact)
    {
        // first check the repository for a LICENSE artifact
        String urlString = findLicenseInRepository(artifact);
        // A license artifact in the repository takes precedence over the pom's license entry, even
        // when one is given.
        if (urlString != null)
        {
            return urlString;
        }
        if (license != null)
        {
            urlString = license.getUrl();
        }

        // A missing URL, or one starting with a slash or backslash, is treated as a path inside
        // the dependency jar. Any other string is returned as it stands.
        if (urlString == null || urlString.startsWith("/") || urlString.startsWith("\\"))
        {
            return findLicenseInJar(artifact, urlString);
        }

        return urlString;
    }

    /**
     * Returns a file URL when the license artifact resolves to a local file, or its download URL
     * when it resolves without one. Returns null when resolution fails or the artifact does not
     * exist. Resolving may contact the remote repositories.
     */
    protected String findLicenseInRepository(Artifact artifact)
    {
        Artifact licenseArtifact = artifactFactory.createArtifact(
                artifact.getGroupId(),
                artifact.getArtifactId(),
                artifact.getVersion(), null, LICENSE_TYPE);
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
                    // Hand-built fallback used when File.toURL fails, so the caller still gets a
                    // location string.
                    return "file:" + licenseArtifact.getFile().getAbsolutePath();
                }
            }
        }
        catch (ArtifactResolutionException e)
        {
            getLog().info("Failed to resolve license artifact " + licenseArtifact, e);
            return null;
        }
        catch (ArtifactNotFoundException e)
        {
            // An absent license artifact is logged only at debug level, while other resolution
            // failures are logged at info.
            if (getLog().isDebugEnabled())
            {
                getLog().debug("License artifact " + licenseArtifact + " is not found", e);
            }
            return null;
        }
    }

    /**
     * Checks if the artifact's local jar contains LICENSE in one of the standard locations.
     *
     * @param artifact artifact to check
     * @param filePath license path to check first, resolved under META-INF; may be null or empty
     * @return a valid URL to the license file or null if no standard licenses are found
     */
    private String findLicenseInJar(Artifact artifact, String filePath)
    {
        // The same prefix is reused for every probe and joined to the entry with "!/" in toUrl.
        final String jarPath = new StringBuffer()
                .append("jar:")
                .append(new File(localRepository.getBasedir(), localRepository.pathOf(artifact)).toURI())
                .toString();
        // "/LICENSE" becomes "META-INF/LICENSE", and "LICENSE.txt" becomes "META-INF/LICENSE.txt".
        // A null or empty path goes straight to the standard locations.
        if (filePath != null && filePath.length() != 0)
        {
            if (filePath.startsWith("/") || filePath.startsWith("\\"))
            {
                // an absolute file path is resolved under the META-INF directory
                filePath = "META-INF" + filePath;
            }
            else
            {
                // file path is relative to the META-INF directory of the corresponding artifact
                filePath = "META-INF/" + filePath;
            }

            // If the given entry is absent, the search falls through to the standard locations
            // below.
            String url = toUrl(jarPath, filePath);
            if (url != null)
            {
                return url;
            }
        }

        for (Iterator iter = LICENSE_PATH_OPTIONS.iterator(); iter.hasNext();)
        {
            final String relativePath = (String)iter.next();
            final String url = toUrl(jarPath, relativePath);
            if (url != null)
            {
                return url;
            }
        }
        return null;
    }

    /**
     * Checks if the jar contains relative path specified by the {@code entry} string and composes a valid file URL
     *
     * @param jarPath jar to check
     * @param entry file path inside the jar
     * @return valid file url or {@code null} if the jar does not contain the specified path
     */
    private String toUrl(String jarPath, String entry)
    {
        // Any failure to open the jar or read its entry gives null instead of an exception, so the
        // caller moves on to the next location.
        try
        {
            final JarFile jar = new JarFile(new File(URI.create(jarPath.substring("jar:".length()))));
            final boolean found = jar.getEntry(entry) != null;
            jar.close();
            if (found)
            {
                // Result has the form jarPath + "!/" + entry, for example ending in
                // "!/META-INF/LICENSE".
                return new StringBuffer().append(jarPath).append("!/").append(entry).toString();
            }

            if (getLog().isDebugEnabled())
            {
                //noinspection StringConcatenation
                getLog().debug("Entry " + entry + " is not found in " + jarPath);
            }

            return null;
        }
        catch (Exception e)
        {
            if (getLog().isDebugEnabled())
            {
                getLog().debug("Path is invalid: " + jarPath, e);
            }

            return null;
        }
    }

    /**
     * Returns the transitive closure of the direct dependencies plus every other reactor module,
     * with excluded scopes and libraries filtered out.
     */
    private Set resolveDependencies() throws MojoExecutionException
    {
        // The TreeSet orders the artifacts and drops ones that compare equal, such as a reactor
        // module that is also a direct dependency.
        final Set dependencies = new TreeSet(project.getDependencyArtifacts());

        // Add the other reactor modules to the list of dependencies of this module
        for (Iterator i = reactorProjects.iterator(); i.hasNext();)
        {
            final MavenProject subProject = (MavenProject) i.next();
            // Identity comparison skips only the current project itself.
            if (subProject != project)
            {
                getLog().info("Aggregating dependency for " + subProject.getName());
                // Reactor modules are added whether or not aggregate is set.
                dependencies.add(subProject.getArtifact());
            }
        }

        try
        {
            final ArtifactFilter filter = createExclusionFilter();
            // The project's own artifact is passed as the originating artifact of the resolution.
            return resolver.resolveTransitively(dependencies,
                    project.getArtifact(), localRepository, remoteRepositories, artifactMetadataSource, filter).getArtifacts();
        }
        catch (MalformedPatternException e)
        {
            // Raised when an exclusion entry is not a valid pattern.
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
     * The deprecated comma-separated parameters are folded into the list fields first, so the
     * filter only ever sees lists, never null.
     */
    protected ArtifactExclusionFilter createExclusionFilter() throws MalformedPatternException
    {
        validateExclusionList();
        return new ArtifactExclusionFilter(excludedLibraryList, excludedScopeList);
    }

    private void validateExclusionList()
    {
        // A configured list wins, and its deprecated string is read only when the list is unset.
        // Later calls keep the lists already filled.
        excludedScopeList = fillListIfNull(excludedScopes, excludedScopeList);
        excludedLibraryList = fillListIfNull(excludedLibraries, excludedLibraryList);
    }

    /**
     * Example: "test,provided" gives ["test", "provided"], while "a, b" keeps the space in " b".
     * Empty tokens, as in "a,,b", are skipped. A null or empty string gives an empty list.
     */
    private static List fillListIfNull(String csvString, List list)
    {
        if (list == null)
        {
            list = new ArrayList();
            if (csvString != null && csvString.length() > 0)
            {
                StringTokenizer tokenizer = new StringTokenizer(csvString, ",");
                while (tokenizer.hasMoreTokens())
                {
                    list.add(tokenizer.nextToken());
                }
            }
        }
        return list;
    }
}
