/*
 * Drives the start-service Maven goal as a fixed sequence of steps that subclasses fill in:
 * configure the webapp, remove conflicting jars, install application dependencies, optionally
 * install the project's artifact and its compile and runtime dependencies, then start the
 * container. The Container and Service objects carry the plugin configuration. Unconfigured paths
 * default to directories under <build dir>/<serviceName>. Resolution and copying are delegated to
 * the DependencyUtils component, together with the project, the local and remote repositories and
 * the service's exclusion list.
 */
package com.atlassian.maven.plugins.testharness;

import com.atlassian.maven.plugins.testharness.util.DependencyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.AbstractArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolutionResult;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.artifact.InvalidDependencyVersionException;

public abstract class AbstractStartServiceMojo extends AbstractMojo
{

    /**
     * Directory relative to the webapplication holding JAR libs
     */
    protected static final String WEB_APP_LIB_DIR = "WEB-INF/lib";

    /**
     * @parameter
     */
    private Container container = new Container();

    /**
     * @parameter
     */
    private Service service = new Service();

    /**
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    private MavenProject project;

    /**
     * @parameter expression="${localRepository}"
     * @required
     * @readonly
     */
    private ArtifactRepository localRepository;

    /**
     * @parameter expression="${project.remoteArtifactRepositories}"
     */
    private List remoteRepositories;

    /**
     * @component
     * @readonly
     */
    private DependencyUtils dependencyUtils;

    public Container getContainer()
    {
        return container;
    }

    public void setContainer(Container container)
    {
        this.container = container;
    }

    public Service getService()
    {
        return service;
    }

    public void setService(Service service)
    {
        this.service = service;
    }

    public MavenProject getProject()
    {
        return project;
    }

    public void setProject(MavenProject project)
    {
        this.project = project;
    }

    public ArtifactRepository getLocalRepository()
    {
        return localRepository;
    }

    public void setLocalRepository(ArtifactRepository localRepository)
    {
        this.localRepository = localRepository;
    }

    public List getRemoteRepositories()
    {
        return remoteRepositories;
    }

    public void setRemoteRepositories(List remoteRepositories)
    {
        this.remoteRepositories = remoteRepositories;
    }

    public DependencyUtils getDependencyUtils()
    {
        return dependencyUtils;
    }

    public void setDependencyUtils(DependencyUtils dependencyUtils)
    {
        this.dependencyUtils = dependencyUtils;
    }

    /**
     * All steps work on the same webapp directory, and jar removal runs before any copying. So the
     * removal regexes never delete jars copied in the same run. When startService is false, the
     * method returns without touching any files.
     */
    public void execute() throws MojoExecutionException
    {
        if (!getContainer().getStartService())
        {
            getLog().info("Skipping " + getServiceName() + "; startService is set to false");
            return;
        }

        getLog().info("Output log is set to " + getContainerOutputLog());

        configureWebapp();

        removeConflictingJars();

        installDependencies();

        // The artifact is installed only when enabled and the project has a built file. For the
        // plugin packaging checked below, only the artifact itself is copied, not its
        // dependencies.
        if (getService().getInstallThisArtifact() && projectHasInstallableArtifact())
        {
            if (!"atlassian-plugin".equals(getProject().getPackaging()))
            {
                installThisArtifactsDependencies();
            }
            installThisArtifact();
        }
        else
        {
            getLog().info(
                    "Skipping artifact installation. Either this project has no installable artifact or the"
                            + " 'installThisArtifact' property of the service is set to false.");
        }

        startContainer();

        getLog().info("Finished with " + getServiceName() + " goal");
    }

    /**
     * Copying into a set drops duplicate patterns. jarsToRemove must be non-null, which its
     * empty-list default ensures unless it is explicitly set to null.
     */
    private Set getRegexesOfJarFilesToRemoveFromPomConfiguration()
    {
        return new HashSet(getService().getJarsToRemove());
    }

    /**
     * Reads one regex per line from the configured file. With no file configured, returns an empty
     * set without touching the file system.
     */
    private Set getRegexesOfJarFilesToRemoveFromFile() throws IOException
    {
        File regexesListFile = getService().getRemoveJarFileRegexes();
        Set regexes = new HashSet();
        BufferedReader reader = null;
        if (null != regexesListFile)
        {
            try
            {
                reader = new BufferedReader(new FileReader(regexesListFile));
                String line;
                while (null != (line = reader.readLine()))
                {
                    regexes.add(line);
                }
            }
            finally
            {
                // Closing in finally releases the file even when a read fails; the IOException
                // still reaches removeConflictingJars.
                IOUtils.closeQuietly(reader);
            }
        }
        return regexes;
    }

    /**
     * Unions the POM regexes with the file regexes, so a pattern listed in both places is tested
     * once per jar.
     */
    protected Set getRegexesOfJarFilesToRemove() throws IOException
    {
        Set regexes = new HashSet();
        regexes.addAll(getRegexesOfJarFilesToRemoveFromPomConfiguration());
        regexes.addAll(getRegexesOfJarFilesToRemoveFromFile());
        return regexes;
    }

    protected abstract String getServiceName();

    protected abstract void configureWebapp() throws MojoExecutionException;

    protected abstract void removeConflictingJars() throws MojoExecutionException;

    protected abstract void installDependencies() throws MojoExecutionException;

    /**
     * Adds any compile or runtime dependent artifacts back into the current projects WEB-INF/lib directory
     * @throws MojoExecutionException
     */
    protected void installThisArtifactsDependencies() throws MojoExecutionException
    {
        File webInfLib = new File(getServiceWebappDirectory(), WEB_APP_LIB_DIR);
        try
        {
            List projectDepsToCopyToWebLibDir = new ArrayList();
            List projectDeps = getProject().getDependencies();
            if (null != projectDeps)
            {
                for (Iterator i = projectDeps.iterator(); i.hasNext();)
                {
                    Dependency dep = (Dependency) i.next();
                    String dependencyScope = dep.getScope();
                    getLog().debug("Project dependency: " + dep + "; Scope: " + dependencyScope);
                    // Only compile and runtime scopes qualify. Provided, test, system and any
                    // other value, including null, are skipped.
                    if ("runtime".equals(dependencyScope) || "compile".equals(dependencyScope))
                    {
                        projectDepsToCopyToWebLibDir.add(dep);
                    }
                }
                try
                {
                    // When no dependency qualifies, DependencyUtils is not called at all.
                    if (!projectDepsToCopyToWebLibDir.isEmpty())
                    {
                        copyDependenciesTo(projectDepsToCopyToWebLibDir, webInfLib);
                    }
                }
                catch (AbstractArtifactResolutionException aare)
                {
                    throw new MojoExecutionException("Error resolving project compile/runtime dependencies."
                            + aare);
                }
                catch (InvalidDependencyVersionException idve)
                {
                    throw new MojoExecutionException("Invalid dependency version.", idve);
                }
            }
        }
        catch (IOException ioe)
        {
            // IOExceptions from copying the dependencies land here, reported with the same message
            // as a failed artifact copy.
            throw new MojoExecutionException("Error copying project artifact to: " + webInfLib, ioe);
        }
    }

    protected abstract void installThisArtifact() throws MojoExecutionException;

    protected abstract void startContainer() throws MojoExecutionException;

    /**
     * Defaults to <build dir>/<serviceName>/output.log when the container sets no output log.
     */
    protected File getContainerOutputLog()
    {
        File outputLog = container.getOutputLog();
        return outputLog != null ? outputLog : new File(getDefaultServiceDirectory(), "output.log");
    }

    /**
     * Defaults to <build dir>/<serviceName>/<serviceName>-config; for example, service 'app' with
     * build dir target gives target/app/app-config.
     */
    protected File getServiceConfigDirectory()
    {
        File configDirectory = service.getConfigDirectory();
        return configDirectory != null ? configDirectory : new File(getDefaultServiceDirectory(), getServiceName()
                + "-config");
    }

    /**
     * Defaults to <build dir>/<serviceName>/<serviceName>-webapp. Jar removal, dependency copying
     * and Cargo deployment all work on this directory.
     */
    protected File getServiceWebappDirectory()
    {
        File webappDirectory = service.getWebappDirectory();
        return webappDirectory != null ? webappDirectory : new File(getDefaultServiceDirectory(), getServiceName()
                + "-webapp");
    }

    protected List getApplicationDependencies()
    {
        return service.getApplicationDependencies();
    }

    /**
     * Base of every default path, so it needs the injected project and a concrete getServiceName.
     */
    protected File getDefaultServiceDirectory()
    {
        return new File(project.getBuild().getDirectory(), getServiceName());
    }

    /**
     * Resolution and copying happen in DependencyUtils; the service's exclusion list is passed
     * along on every call.
     */
    protected void copyDependenciesTo(List dependencies, File location)
            throws AbstractArtifactResolutionException, InvalidDependencyVersionException, IOException
    {
        dependencyUtils.copyDependenciesTo(dependencies, location, project, localRepository, remoteRepositories,
                service.getExcludeArtifacts());
    }

    /**
     * Unlike the other helpers, passes neither the project nor the exclusion list, only the
     * coordinates and the repositories.
     */
    protected boolean expandArtifact(String groupId, String artifactId, String version, String type, File location,
            boolean collapse) throws AbstractArtifactResolutionException, InvalidDependencyVersionException,
            IOException
    {
        return dependencyUtils.expandArtifact(groupId, artifactId, version, type, location, collapse, localRepository,
                remoteRepositories);
    }

    /**
     * Resolves without copying, applying the same exclusion list as copyDependenciesTo.
     */
    protected ArtifactResolutionResult resolveDependencies(List dependencies)
            throws AbstractArtifactResolutionException, InvalidDependencyVersionException
    {
        return dependencyUtils.resolveDependencies(dependencies, project, localRepository, remoteRepositories,
                service.getExcludeArtifacts());
    }

    protected List loadDependencyList(InputStream in)
    {
        return dependencyUtils.loadDependencyList(in);
    }

    /**
     * True only when the project has an artifact with a file attached.
     */
    private boolean projectHasInstallableArtifact()
    {
        MavenProject project = getProject();
        Artifact artifact = project.getArtifact();
        return null != artifact && null != artifact.getFile();
    }
}
