/*
 * Deploys the module's "-sources.jar" files from the build output directory as the project's
 * "sources"-classified jar artifact. The goal does nothing unless at least one file is found under
 * a compile source root or a resource directory. For each matched jar it builds the artifact
 * coordinates from the project, then picks the snapshot or release repository of
 * distributionManagement. When a sandbox key is set, that repository's URL is rewritten under the
 * sandbox root URL plus the key, with a "dav:" prefix. Repository and deployment errors are
 * rethrown as MojoExecutionException, which stops the loop.
 */
package com.atlassian.maven.plugins.routes;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.InvalidRepositoryException;
import org.apache.maven.artifact.deployer.ArtifactDeployer;
import org.apache.maven.artifact.deployer.ArtifactDeploymentException;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryFactory;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.DeploymentRepository;
import org.apache.maven.model.DistributionManagement;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.DirectoryScanner;
import org.codehaus.plexus.util.StringUtils;

@Mojo(name = "route", defaultPhase = LifecyclePhase.DEPLOY)
public class RouteMojo extends AbstractMojo
{
    /**
     * Used only for the sandboxed repository; the distributionManagement path uses
     * artifactRepositoryFactory instead.
     */
    @Component private ArtifactRepositoryFactory repositoryFactory;
    
    @Parameter(required = true, readonly = true, property = "project")
    protected MavenProject project;
    @Parameter(required = true, readonly = true, property = "session")
    protected MavenSession mavenSession;
    @Component protected BuildPluginManager pluginManager;
    @Parameter(required = true, readonly = true, property = "localRepository")
    private ArtifactRepository localRepository;
    @Component
    private ArtifactDeployer deployer;

    @Parameter(required = true, defaultValue = "${project.distributionManagement}")
    private DistributionManagement distributionManagement;

    @Parameter(property = "sourceroutes.skip", defaultValue = "false")
    private boolean skip;
    
    /**
     * An empty or unset key means jars go straight to the distributionManagement repositories; any
     * non-empty key switches to the sandbox path.
     */
    @Parameter(property = "sandbox.key", defaultValue = "")
    private String sandboxKey;
    
    /**
     * Root under which sandboxed repositories are created; it is stripped of surrounding
     * whitespace and given a trailing slash before the key is appended.
     */
    @Parameter(property = "sandbox.repositoryUrl", defaultValue = "https://maven.repo.example/sandbox/")
    private String sandboxRepositoryUrl;

    /**
     * Scanned non-recursively for source jars; nested directories are not searched.
     */
    @Parameter(property = "project.build.directory")
    private File outputDirectory;

    @Component
    public ArtifactFactory artifactFactory;

    @Component
    private ArtifactRepositoryFactory artifactRepositoryFactory;
    
    public void execute() throws MojoExecutionException
    {
        if (skip)
        {
            getLog().debug("Execution skipped");
            return;
        }
        
        // Source roots are checked first, so resource directories are scanned only when no source
        // file was found.
        if (checkIfModuleHasSources() || checkIfModuleHasResources())
        {
            File[] sourceFiles = outputDirectory.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    // Only entry names ending in "-sources.jar" can match; the lookbehind further
                    // filters on the text before that suffix.
                    return name.matches(".*(?<!.*-tests?)-sources\\.jar");
                }
            });
            // listFiles returns null when the output directory is missing or not a directory; both
            // that and an empty result end the goal with a warning rather than a failure.
            if (sourceFiles == null || sourceFiles.length == 0)
            {
                getLog().warn("No source files found.");
                return;
            }
            // Every matched jar is deployed under the same groupId, artifactId, version and
            // "sources" classifier.
            for (File sourceFile : sourceFiles)
            {
                getLog().info("Routes plugin has found the source artifact : " + sourceFile.getAbsolutePath());
    
                // Get the version of the project, to use in the creation of the source artifact. If the project does
                // not have an artifact, we take the version from the project.
                String version = project.getArtifact() == null ? project.getVersion() : project
                        .getArtifact().getVersion();
    
                // Type "jar" with classifier "sources", so the artifact resolves as the project's
                // sources jar whatever the matched file is named.
                Artifact artifact = artifactFactory.createArtifactWithClassifier(project.getGroupId(),
                        project.getArtifactId(), version, "jar", "sources");
                try
                {
                    // The sandbox choice is made per jar but depends only on the key, so all jars
                    // in one run take the same path.
                    if (!StringUtils.isEmpty(sandboxKey))
                    {
                        deployer.deploy(sourceFile, artifact, getArtifactRepository(artifact), localRepository);
                    }
                    else
                    {
                        deployer.deploy(sourceFile, artifact,
                                getArtifactRepositoryFromDistributionManagement(artifact, distributionManagement), localRepository);
                    }
                }
                catch (InvalidRepositoryException e)
                {
                    // The original message and cause are kept; the first failing jar stops
                    // deployment of any jars after it.
                    throw new MojoExecutionException(e.getMessage(), e);
                }
                catch (ArtifactDeploymentException e)
                {
                    throw new MojoExecutionException(e.getMessage(), e);
                }
            }
        }
    }

    private boolean checkIfModuleHasSources()
    {
        return hasFiles(project.getCompileSourceRoots());
    }

    private boolean checkIfModuleHasResources()
    {
        List<String> dirs = new ArrayList<String>();
        for (Resource res : project.getResources())
        {
            dirs.add(res.getDirectory());
        }
        return hasFiles(dirs);
    }

    /**
     * Returns true as soon as one existing root holds at least one included file; missing
     * directories are skipped, and an empty list gives false.
     */
    private boolean hasFiles(List<String> possibleSources)
    {
        boolean hasSources = false;
        for (String sourceRootPath : possibleSources)
        {
            File sourcesDir = new File(sourceRootPath);
            if (!sourcesDir.exists())
            {
                continue;
            }

            DirectoryScanner sourceScanner = new DirectoryScanner();
            sourceScanner.setBasedir(sourcesDir);
            sourceScanner.setIncludes(new String[] { "**\\*" });
            sourceScanner.setExcludes(new String[] { "**\\*.svn" });
            sourceScanner.scan();
            // getIncludedFiles is called twice; the null check guards the length access.
            hasSources = ((sourceScanner.getIncludedFiles() != null) && (sourceScanner.getIncludedFiles().length > 0));
            if (hasSources)
            {
                break;
            }
        }
        return hasSources;
    }

    /**
     * Snapshot versions go to the snapshot repository, all others to the release repository,
     * keeping the original id, URL and uniqueVersion with the "default" layout.
     */
    private ArtifactRepository getArtifactRepositoryFromDistributionManagement(Artifact attachedArtifact,
        DistributionManagement distributionManagement) throws InvalidRepositoryException
    {
        DeploymentRepository deploymentRepoForAttachedArtifact;
        if (attachedArtifact.isSnapshot())
        {
            deploymentRepoForAttachedArtifact = distributionManagement.getSnapshotRepository();
        }
        else
        {
            deploymentRepoForAttachedArtifact = distributionManagement.getRepository();
        }

        return artifactRepositoryFactory.createDeploymentArtifactRepository
                (deploymentRepoForAttachedArtifact.getId(),
                        deploymentRepoForAttachedArtifact.getUrl(), 
                        artifactRepositoryFactory.getLayout("default"),
                        deploymentRepoForAttachedArtifact.isUniqueVersion());
    }
    
    /**
     * Gets the sandboxed repository to deploy the source jars into.
     * 
     * @param attachedArtifact
     *            The artifact to be sandboxed.
     * @return An artifact repository to deploy the artifact into.
     * @throws MojoExecutionException
     */
    private ArtifactRepository getArtifactRepository(Artifact attachedArtifact) throws MojoExecutionException
    {
        getLog().info("Sandboxing deployment repositories for source routes to " +
                      getRepositorySandboxUrl());
        // Same snapshot-or-release choice as the distributionManagement path; only the URL is
        // replaced.
        if (attachedArtifact.isSnapshot())
        {
            return createDeployableArtifactRepository(distributionManagement.getSnapshotRepository());
        }
        else
        {
            return createDeployableArtifactRepository(distributionManagement.getRepository());
        }
    }
    
    private ArtifactRepository createDeployableArtifactRepository(DeploymentRepository deploymentRepository)
            throws MojoExecutionException
    {
        String newDeploymentUrl;
        if (!getRepositorySandboxUrl().startsWith("dav:")) {
            newDeploymentUrl = "dav:" + getRepositorySandboxUrl() + "/" + getRepositoryName(deploymentRepository.getUrl());
        } else {
            newDeploymentUrl = getRepositorySandboxUrl() + "/" + getRepositoryName(deploymentRepository.getUrl());
        }

        getLog().info("Repository " + deploymentRepository.getUrl() + " has been sandboxed to " + newDeploymentUrl + " for source routes");
        // The repository id is kept, so settings matched by id still apply to the sandboxed URL.
        return repositoryFactory.createDeploymentArtifactRepository(deploymentRepository.getId(), newDeploymentUrl,
                new DefaultRepositoryLayout(), deploymentRepository.isUniqueVersion());
    }
    
    /**
     * A null or empty root is returned unchanged; any other value has its surrounding whitespace
     * stripped.
     */
    private String getSandboxRepositoryRootUrl()
    {
        if (!StringUtils.isEmpty(sandboxRepositoryUrl))
        {
            return StringUtils.strip(sandboxRepositoryUrl);
        }
        else
        {
            return sandboxRepositoryUrl;
        }
    }
    
    private String getRepositorySandboxUrl()
    {
        String url = getSandboxRepositoryRootUrl();

        // Append trailing slash if it is missing.
        if (!url.endsWith("/"))
        {
            url = url + "/";
        }

        return  url + getSandboxKey() + "/";
    }

    private String getSandboxKey()
    {
        return sandboxKey;
    }
    
    private String getRepositoryName(String url)
    {
        String[] nameParts = StringUtils.split(url, "/");
        if (nameParts.length > 0)
        {
            return nameParts[nameParts.length - 1];
        }
        else
        {
            return null;
        }
    }

}
