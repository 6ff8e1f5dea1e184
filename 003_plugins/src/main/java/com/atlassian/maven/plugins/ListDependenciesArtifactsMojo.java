/*
 * Resolves the configured dependencies through resolveAllArtifacts and writes one
 * ArtifactUtil.toString line per artifact to a list file under the build output directory, in the
 * form CopyArtifactsFromListMojo decodes with ArtifactUtil.fromString. When attach is true the
 * file is also attached to the project as a txt artifact.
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
 * Writes the dependencies to a file in our custom format
 */
@Mojo(name = "generate-artifact-list")
public class ListDependenciesArtifactsMojo extends DependencyInspectingMojo
{
	/**
     * The list file name.
     */
    @Parameter(defaultValue = "${project.build.finalName}.artifacts.txt")
    private String listFileName;

    /**
     * Flag to attach the list file to the Maven project.
     */
    @Parameter(defaultValue = "false")
    private String attach;

    public ListDependenciesArtifactsMojo() {
    }

    @VisibleForTesting
    ListDependenciesArtifactsMojo(ArtifactResolver artifactResolver, String excludeArtifactIds, String includeScope,
			ArtifactRepository localRepository, MavenProject project, MavenProjectHelper projectHelper,
			List<ArtifactRepository> remoteRepositories, String attach, String listFileName) {
		super(artifactResolver, excludeArtifactIds, includeScope, localRepository, project, projectHelper, remoteRepositories);

		this.attach = attach;
		this.listFileName = listFileName;
	}

	/**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws MojoFailureException
    {
        // Unlike the copy mojo, no ArtifactFactory is passed here, since only toString is used.
        ArtifactUtil artifactUtil = new ArtifactUtil();

        List<Artifact> allArtifacts = resolveAllArtifacts();

        // Goes under the output directory, not the build directory used by
        // ListDependenciesFilesMojo; missing parents are created and an existing file is
        // overwritten.
        File listFile = new File(project.getBuild().getOutputDirectory(), listFileName);
        listFile.getParentFile().mkdirs();

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(listFile)))
        {
        	for (Artifact artifact : allArtifacts) {
        		writer.write(artifactUtil.toString(artifact));
        		writer.newLine();
        	}
        }
        catch (IOException e)
        {
        	throw new MojoFailureException("Failed to list dependencies", e);
        }

        // attach is a string, so only "true" in any letter case enables attaching, and the file
        // must also exist; it is attached with type txt and no classifier.
        if (Boolean.parseBoolean(attach) && listFile.isFile())
        {
            projectHelper.attachArtifact(project, "txt", null, listFile);
        }
    }
}
