/*
 * Fails the build when any resolved dependency has no license information. Each dependency passes
 * if a license bundle artifact resolves for it, or else if createValidLicenseUrl yields a URL, for
 * its POM licenses or, with none listed, for the jar or repository fallback. The visitor records
 * failures in a list owned by execute, and execute throws only after every dependency has been
 * visited, so a single failure names all of them.
 */
package com.atlassian.maven.plugins.licenses;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.model.License;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

/**
 * Checks if license information is available for all dependencies.
 *
 * @goal validate
 */
public class ValidateMojo extends AbstractLicensesMojo
{
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // Shared with the anonymous visitor below; it is filled during visitDependencyProjects and
        // read only after it returns.
        final List unlicensedDependencies = new ArrayList();

        visitDependencyProjects(new ProjectVisitor()
        {
            public void onInit(int numDeps)
            {
                // do nothing
            }

            public void onComplete()
            {
                // do nothing
            }

            public void visit(MavenProject depProject) throws MojoExecutionException
            {
                final List licenses = depProject.getLicenses();
                final Artifact artifact = depProject.getArtifact();

                if (getLog().isDebugEnabled())
                    getLog().debug("Validating " + artifact);

                // A license bundle, as the package goal makes it, licenses the dependency too.
                if (hasLicenseBundle(depProject))
                {
                    return;
                }

                if (licenses.isEmpty())
                {
                    // A null license makes the check rely only on a repository license artifact or
                    // a license entry in the jar.
                    if (createValidLicenseUrl(null, artifact) == null)
                    {
                        addUnlicensedDependency(artifact);
                    }
                }
                else
                {
                    // at least one license should be valid
                    for (Iterator licIter = licenses.iterator(); licIter.hasNext();)
                    {
                        final License license = (License) licIter.next();
                        // Only a URL string is formed here; it is not opened, so a listed license
                        // with a URL not starting with "/" or "\" passes without being fetched.
                        if (createValidLicenseUrl(license, artifact) != null)
                        {
                            return;
                        }
                    }
                    // Reached only when none of the listed licenses produced a URL.
                    addUnlicensedDependency(artifact);
                }
            }

            private void addUnlicensedDependency(Artifact artifact)
            {
                unlicensedDependencies.add(artifact);
                getLog().error("License not found for: " + artifact);
            }
        });

        // MojoFailureException marks a failed check of the project, while resolution errors
        // surface as MojoExecutionException.
        if (!unlicensedDependencies.isEmpty())
        {
            throw new MojoFailureException(toValidationError(unlicensedDependencies));
        }
    }

    /**
     * Resolves the license bundle of the project, under the coordinates the package goal gives it.
     */
    private boolean hasLicenseBundle(MavenProject depProject) throws MojoExecutionException
    {
        // Coordinates are the project's group, artifact and version, type "zip", and the
        // classifier named by that LICENSE_TYPE constant.
        final Artifact bundle = artifactFactory.createArtifactWithClassifier(depProject.getGroupId(),
                depProject.getArtifactId(), depProject.getVersion(), "zip",
                com.atlassian.maven.plugins.licenses.mojos.AbstractLicensesMojo.LICENSE_TYPE);
        try
        {
            resolver.resolve(bundle, remoteRepositories, localRepository);
            return true;
        }
        catch (ArtifactNotFoundException e)
        {
            // A missing bundle is not an error; validation carries on with the license checks.
            return false;
        }
        catch (ArtifactResolutionException e)
        {
            // Any other resolution problem aborts the whole goal instead of counting the
            // dependency as unlicensed.
            throw new MojoExecutionException(e.getMessage(), e);
        }
    }

    /**
     * Yields the header sentence followed by one "\n\t"-indented line per artifact, in visit
     * order.
     */
    private String toValidationError(List unlicensedDependencies)
    {
        final StringBuffer buffer = new StringBuffer("The license details could not be found for the folowing libraries:");

        for(Iterator iterator = unlicensedDependencies.iterator(); iterator.hasNext();)
        {
            final Artifact artifact = (Artifact) iterator.next();
            buffer.append("\n\t").append(artifact);
        }

        return buffer.toString();
    }
}
