/*
 * Resolves the configured dependencies through resolveAllArtifacts and writes the absolute path of
 * each artifact's file, one per line, to a list file in the project build directory.
 */
package com.atlassian.maven.plugins;

import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;

/**
 * Writes the absolute paths of the dependency files to a list file, one per line
 */
@Mojo(name = "generate-files-list")
public class ListDependenciesFilesMojo extends DependencyInspectingMojo
{
	/**
     * The list file name.
     */
    @Parameter(defaultValue = "${project.build.finalName}.list")
    private String listFileName;

    public ListDependenciesFilesMojo() {
    }

    /**
     * Test constructor that passes the shared settings to the base class and sets only the list
     * file name.
     */
    @VisibleForTesting
    ListDependenciesFilesMojo(ArtifactResolver artifactResolver, String excludeArtifactIds, String includeScope,
			ArtifactRepository localRepository, MavenProject project, MavenProjectHelper projectHelper, List<ArtifactRepository> remoteRepositories, String listFileName) {
		super(artifactResolver, excludeArtifactIds, includeScope, localRepository, project, projectHelper, remoteRepositories);

		this.listFileName = listFileName;
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws MojoFailureException
    {
        List<Artifact> allArtifacts = resolveAllArtifacts();

        // Placed in the build directory itself, unlike ListDependenciesArtifactsMojo's
        // output-directory file; an existing file is replaced.
        File listFile = new File(project.getBuild().getDirectory(), listFileName);
        listFile.getParentFile().mkdirs();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(listFile)))
        {
            for (Artifact artifact : allArtifacts) {
                // Relies on resolveAllArtifacts having sent each artifact that lacked a file
                // through the resolver.
                writer.write(artifact.getFile().getAbsolutePath());
                writer.newLine();
            }
        }
        catch (IOException e)
        {
            // The list may be partly written when this is thrown, since lines are written one
            // artifact at a time.
            throw new MojoFailureException("Failed to list dependencies", e);
        }
    }
}
