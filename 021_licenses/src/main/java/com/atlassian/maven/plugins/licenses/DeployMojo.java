package com.atlassian.maven.plugins.licenses;

import java.io.File;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.deployer.ArtifactDeployer;
import org.apache.maven.artifact.deployer.ArtifactDeploymentException;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.model.License;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Fetches license files for all project dependencies and deploys them to a remote repository.
 * System will look for a license artifact in the repository first, then use the pom url,
 * and otherwise look for LICENSE.txt or META-INF/LICENSE file in the jar.
 *
 * @goal deploy
 */
public class DeployMojo extends DownloadMojo
{
    /**
     * @component
     * @required
     * @readonly
     */
    private ArtifactDeployer deployer;

    /**
     * Specifies the URL to the remote repository to deploy to.
     *
     * @parameter expression="${url}"
     * @required
     */
    private String repositoryUrl;

    /**
     * Specifies the ID of the repository to deploy to, as declared in your settings.xml file's servers section.
     *
     * @parameter expression="${serverId}"
     * @required
     */
    private String repositoryId;

    /**
     * Specifies to deploy license regardless of whether the license is already in the repository
     *
     * @parameter default-value="false"
     */
    private boolean forceDeploy;

    /**
     * The parent writes the license to fileName first, and that local file is what gets deployed
     * as the license artifact. The second and later licenses of a dependency, saved with the
     * suffix "-1", "-2" and so on, are deployed with that number as their classifier.
     */
    protected boolean downloadLicense(MavenProject depProject, License license, String fileName)
            throws MojoExecutionException
    {
        if (!super.downloadLicense(depProject, license, fileName))
        {
            // nothing was downloaded for this dependency
            return false;
        }
        final File file = new File(fileName);

        final Artifact artifact = depProject.getArtifact();
        final String suffix = fileName.substring(generatePathToSaveLicense(artifact).length());
        final Artifact licenseArtifact = suffix.length() == 0
                ? artifactFactory.createArtifact(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(), null, LICENSE_TYPE)
                : artifactFactory.createArtifactWithClassifier(artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(), LICENSE_TYPE, suffix.substring(1));
        // The id must match a servers entry in settings.xml for credentials to be applied to this
        // URL.
        final ArtifactRepository licenseRepository = new DefaultArtifactRepository(repositoryId, repositoryUrl, new DefaultRepositoryLayout());

        try
        {
            // Without forceDeploy, a dependency whose license artifact already resolves is
            // skipped. The lookup uses the configured remote repositories, not necessarily the
            // deploy target.
            if (!forceDeploy && findLicenseInRepository(artifact) != null)
            {
                getLog().info("License for artifact " + artifact + " is found in the repository");
                return true;
            }
            deployer.deploy(file, licenseArtifact, licenseRepository, localRepository);
            return true;
        }
        catch (ArtifactDeploymentException e)
        {
            throw new MojoExecutionException("Failed to deploy license artifact " + licenseArtifact, e);
        }
    }
}
