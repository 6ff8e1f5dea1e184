/*
 * Reads a list file line by line, turns each line into an artifact through
 * ArtifactUtil.fromString, resolves it against the local and remote repositories when needed, and
 * places its file in a target directory. Placement goes through copyOrHardLink, which tries a hard
 * link first and falls back to a plain copy. The choice is kept in cachedUseHardLinks across all
 * artifacts of one run: it is decided once on first use and switched to copying for good after the
 * first failed link. The target directory is prepared before any line is read, and the first bad
 * line ends the run with earlier artifacts already placed.
 */
package com.atlassian.maven.plugins;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.codehaus.plexus.util.FileUtils;

/**
 * Copies artifacts listed in a list file (in our custom format), to a target directory. Mostly for use with {@link ListDependenciesArtifactsMojo}.
 */
@Mojo(name = "copy-listed-artifacts")
public class CopyArtifactsFromListMojo extends DependencyInspectingMojo
{
    /**
     * Where to put the artifacts?
     */
    @Parameter(defaultValue = "${project.build.directory}")
    private String targetDirectory;

    /**
     * The name of the list file to use to get the artifacts.
     */
    @Parameter(name = "sourceList")
    private String sourceList;

    /**
     * Prepend group id to the file name? This allows to avoid naming clashes.
     */
    @Parameter(name = "prependGroupId", defaultValue = "false")
    private boolean prependGroupId = false;

    /**
     * Injected by Maven and handed to ArtifactUtil so that list lines can be turned back into
     * artifacts.
     */
    @Component
    private ArtifactFactory artifactFactory;

    /**
     * Can be null, can be false or true.
     * For caching purposes only - used to remember which of copying and linking is possible.
     */
    private Boolean cachedUseHardLinks = null;

    /**
     * No-argument constructor for Maven, which then fills the annotated fields itself.
     */
    public CopyArtifactsFromListMojo() {
    }


    /**
     * Sets every field directly, including the hard-link cache, so a test can force copying
     * (false), linking (true) or the first-use probe (null).
     */
    @VisibleForTesting
    public CopyArtifactsFromListMojo(ArtifactResolver artifactResolver, String excludeArtifactIds, String includeScope,
                                        ArtifactRepository localRepository, MavenProject project, MavenProjectHelper projectHelper, List<ArtifactRepository> remoteRepositories,
                                        ArtifactFactory artifactFactory, String sourceList, String targetDirectory, boolean prependGroupId, Boolean cachedUseHardLinks) {
        super(artifactResolver, excludeArtifactIds, includeScope, localRepository, project, projectHelper, remoteRepositories);
        this.artifactFactory = artifactFactory;

        this.sourceList = sourceList;
        this.targetDirectory = targetDirectory;
        this.prependGroupId = prependGroupId;
        this.cachedUseHardLinks = cachedUseHardLinks;
    }


    @Override
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        log.debug("List at: " + sourceList);

        // The directory is prepared before the list is opened, so it exists even when the list is
        // empty.
        File targetDirectoryFile = new File(targetDirectory);
        ensureDirectoryExists(targetDirectoryFile);
        ArtifactUtil artifactUtil = new ArtifactUtil(artifactFactory);

        Artifact artifact;
        try
        {
            // try-with-resources closes the reader whether the loop ends normally or by an
            // exception.
            try (BufferedReader br = new BufferedReader(new FileReader(sourceList))) {
                String line;
                while ((line = br.readLine()) != null)
                {
                    log.debug("Line is: " + line);
                    artifact = artifactUtil.fromString(line);

                    // A null result means the line could not be decoded; the run stops here rather
                    // than skipping the line.
                    if (artifact == null)
                    {
                        throw new MojoExecutionException("Could not decode artifact: " + line);
                    }

                    // Only unresolved artifacts go to the resolver; the second check catches a
                    // resolve call that returned without marking the artifact resolved.
                    if (!artifact.isResolved())
                    {
                        artifactResolver.resolve(artifact, remoteRepositories, localRepository);
                    }

                    if (!artifact.isResolved())
                    {
                        throw new MojoExecutionException("Could not resolve artifact: " + line);
                    }

                    log.debug("Configured artifact: " + line);
                    copyOrHardLink(artifact, targetDirectoryFile);
                }
            }
        }
        catch (IOException | ArtifactResolutionException | ArtifactNotFoundException e)
        {
            // Read, resolution and copy failures all become a MojoFailureException, while a decode
            // or unresolved-artifact problem stays a MojoExecutionException thrown from inside the
            // loop.
            throw new MojoFailureException("Failed to copy artifacts", e);
        }
    }

    /**
     * Makes sure the path is a usable directory: an existing plain file of that name is deleted
     * first, then the directory and any missing parents are created, and a failed creation throws
     * MojoExecutionException.
     */
    private static void ensureDirectoryExists(File targetDirectoryFile) throws MojoExecutionException {
        if (targetDirectoryFile.exists())
        {
            if (!targetDirectoryFile.isDirectory())
            {
                targetDirectoryFile.delete();
            }
        }
        if (!targetDirectoryFile.exists())
        {
            if (!targetDirectoryFile.mkdirs())
            {
                throw new MojoExecutionException("Could not create directory " + targetDirectoryFile.getAbsolutePath());
            }
        }
    }

    /**
     * Copies under the artifact's own file name, or with the group id and a dot in front when
     * prependGroupId is set; for example group org.example and file lib-1.0.jar give
     * org.example.lib-1.0.jar.
     */
    private void copyArtifactToDirectory(Artifact artifact, File targetDirectoryFile) throws IOException
    {
        String targetFile;
        if (prependGroupId) {
            targetFile = String.format("%s.%s", artifact.getGroupId(), artifact.getFile().getName());
        } else {
            targetFile = artifact.getFile().getName();
        }
        log.debug(String.format("Copying %s to %s/%s", artifact.getFile(), targetDirectoryFile.getAbsolutePath(), targetFile));
        FileUtils.copyFile(artifact.getFile(),
                new File(targetDirectoryFile, targetFile));
    }

    /**
     * Tries a hard link when allowed; any exception from linking turns linking off for every later
     * artifact of this run and copies the current one instead. An IOException from the copy itself
     * still propagates to execute.
     */
    private void copyOrHardLink(Artifact artifact, File targetDirectoryFile) throws IOException {
        if (useHardLinks()) {
            try {
                createHardLink(targetDirectoryFile, artifact);
            } catch (Exception e) {
                log.warn("Could not create hard link. Switching off hard linking, defaulting to copying.", e);
                forceDisableHardLinks();
                copyArtifactToDirectory(artifact, targetDirectoryFile);
            }
        } else {
            copyArtifactToDirectory(artifact, targetDirectoryFile);
        }
    }

    /**
     * Builds the same target name as copyArtifactToDirectory, from the target directory's path,
     * the optional group id prefix and the artifact's file name.
     */
    private void createHardLink(File targetDirectoryFile, Artifact artifact) throws IOException {
        File targetFile = new File(targetDirectoryFile, artifact.getFile().getName());

        Path targetFilePath = FileSystems.getDefault().getPath(targetFile.getAbsolutePath());
        Path artifactPath = FileSystems.getDefault().getPath(artifact.getFile().getAbsolutePath());

        String targetFileName;
        if (prependGroupId) {
            targetFileName = String.format("%s/%s.%s", targetFilePath.getParent(), artifact.getGroupId(), targetFilePath.getFileName().toString());
        } else {
            targetFileName = String.format("%s/%s", targetFilePath.getParent(), targetFilePath.getFileName().toString());
        }
        Path linkPath = Paths.get(targetFileName);
        // Files.createLink fails when the link path already exists, so a file left there by an
        // earlier run is removed first.
        Files.deleteIfExists(linkPath);

        log.debug(String.format("Linking %s to %s", artifactPath, linkPath));
        // The link and the repository file then share the same contents; linking can fail, for
        // example across file stores, which sends copyOrHardLink to its copying fallback.
        Files.createLink(linkPath, artifactPath);
    }
    /**
     * Pins the cache to false so useHardLinks stops choosing links for the rest of the run.
     */
    private void forceDisableHardLinks() {
        cachedUseHardLinks = false;
    }

    /**
     * Returns the cached decision when there is one. Otherwise probes the default NIO file system
     * once: if it loads, linking is chosen, and a NoClassDefFoundError selects copying; either
     * result is stored, so the probe and its log line happen only once per mojo instance.
     */
    private boolean useHardLinks() {
        if (cachedUseHardLinks != null) {
            return cachedUseHardLinks;
        }

        try {
            FileSystems.getDefault();
            log.info("Will use hardlinks instead of copying for listed dependencies.");
            cachedUseHardLinks = true;
        } catch (NoClassDefFoundError ignored) {
            log.info("Hard links are not available. Will use plain copying.");
            cachedUseHardLinks = false;
        }
        return cachedUseHardLinks;
    }
}
