package com.atlassian.maven.plugins.licenses.mojos;

import com.atlassian.maven.plugins.licenses.ProjectVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

/**
 * Validates that the project has license files associated with all cross-module dependencies
 *
 * @goal validate
 * @requiresDependencyResolution runtime
 * @phase validate
 */
public class ValidateMojo extends AbstractLicensesMojo
{

    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // Copied into final locals so the anonymous visitor below can use them.
        final ArtifactFactory artifactFactory = this.artifactFactory;
        final ArtifactResolver resolver = this.resolver;
        final List remoteRepositories = this.remoteRepositories;
        final ArtifactRepository localRepo = localRepository;
        final List unlicensedDependencies = new ArrayList();

        visitDependencyProjects(new ProjectVisitor()
        {
            public void onInit(int numDeps)
            {
            }

            // A missing license artifact is recorded instead of thrown, so all missing ones are
            // reported together. Any other resolution error stops at once.
            public void visit(MavenProject depProject) throws MojoExecutionException
            {
                Artifact artifact = getLicenseArtifactForProject(depProject);
                try
                {
                    resolver.resolve(artifact, remoteRepositories, localRepo);
                }
                catch (ArtifactNotFoundException e)
                {
                    unlicensedDependencies.add(artifact);
                }
                catch (ArtifactResolutionException e)
                {
                    throw new MojoExecutionException(e.getMessage(), e);
                }
            }

            public void onComplete()
            {
            }
        });

        // Fails with MojoFailureException, not MojoExecutionException, so the missing licenses are
        // reported as a failed check rather than an execution error.
        if (!unlicensedDependencies.isEmpty())
        {
            throw new MojoFailureException(toValidationError(unlicensedDependencies));
        }
    }

    /**
     * Lists one artifact per line, each indented by a tab after the heading.
     */
    private String toValidationError(List unlicensedDependencies)
    {
        StringBuffer buffer = new StringBuffer("The license details could not be found for the folowing libraries:");
        for (Iterator iterator = unlicensedDependencies.iterator(); iterator.hasNext();)
        {
            Artifact artifact = (Artifact) iterator.next();
            buffer.append("\n\t").append(artifact);
        }
        return buffer.toString();
    }
}
