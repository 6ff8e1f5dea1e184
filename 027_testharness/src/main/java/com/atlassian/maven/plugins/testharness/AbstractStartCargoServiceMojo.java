/*
 * Prepares a webapp directory and starts it in a Cargo container for the start-service goal.
 * First, jars whose names match the configured regexes are deleted from WEB-INF/lib. Then the
 * application dependencies and the project's own artifact are copied in, and the directory is
 * deployed as an exploded WAR into an installed, standalone container. Subclasses supply the
 * system properties and the extra classpath. The container distribution is downloaded and unpacked
 * through ProcessSafeZipUrlInstaller, and the goal blocks after start only when the container's
 * wait flag is set.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.maven.artifact.resolver.AbstractArtifactResolutionException;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.artifact.InvalidDependencyVersionException;
import org.codehaus.cargo.container.ContainerType;
import org.codehaus.cargo.container.InstalledLocalContainer;
import org.codehaus.cargo.container.configuration.ConfigurationType;
import org.codehaus.cargo.container.configuration.LocalConfiguration;
import org.codehaus.cargo.container.deployable.DeployableType;
import org.codehaus.cargo.container.deployable.WAR;
import org.codehaus.cargo.container.spi.util.ContainerUtils;
import org.codehaus.cargo.generic.DefaultContainerFactory;
import org.codehaus.cargo.generic.configuration.ConfigurationFactory;
import org.codehaus.cargo.generic.configuration.DefaultConfigurationFactory;
import org.codehaus.cargo.generic.deployable.DefaultDeployableFactory;

public abstract class AbstractStartCargoServiceMojo extends AbstractStartServiceMojo
{
    
    /**
     * Deletes each file directly under the webapp's WEB-INF/lib whose name fully matches any regex
     * from the POM list or the regex file. String.matches needs the whole name to match, so
     * 'foo.*\.jar' removes foo-1.0.jar but 'foo' alone removes nothing. If the lib directory is
     * missing or unreadable, listFiles returns null and the step does nothing.
     */
    protected void removeConflictingJars() throws MojoExecutionException
    {
        File webInfLib = new File(getServiceWebappDirectory(), "WEB-INF/lib");
        File[] children = webInfLib.listFiles();
        if (null != children)
        {
            try
            {
                Set regexes = getRegexesOfJarFilesToRemove();
                for (int i = 0; i < children.length; i++)
                {
                    for (Iterator regexIterator = regexes.iterator(); regexIterator.hasNext();)
                    {
                        String regex = (String) regexIterator.next();
                        // Deletion is only attempted on a match of a jar not yet deleted by an
                        // earlier regex, and the first failed delete stops the whole goal.
                        if (children[i].getName().matches(regex) && children[i].exists() && !children[i].delete())
                        {
                            throw new MojoExecutionException("Failed to remove " + children[i]);
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                // Only reading the regex file can throw IOException inside this block, so the
                // message names that file.
                throw new MojoExecutionException("Unable to get list of regexes from "
                        + getService().getRemoveJarFileRegexes(), ioe);
            }
        }

    }

    /**
     * Any failure while resolving or copying is wrapped, so the goal stops before the container is
     * started.
     */
    protected void installDependencies() throws MojoExecutionException
    {
        File webappLibDirectory = new File(getServiceWebappDirectory(), WEB_APP_LIB_DIR);
        try
        {
            copyDependenciesTo(getApplicationDependencies(), webappLibDirectory);
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error installing application dependencies to " + webappLibDirectory, e);
        }
    }

    /**
     * execute calls this only after checking that the project artifact and its file are both
     * non-null.
     */
    protected void installThisArtifact() throws MojoExecutionException
    {
        File webInfLib = new File(getServiceWebappDirectory(), WEB_APP_LIB_DIR);
        try
        {
            FileUtils.copyFileToDirectory(getProject().getArtifact().getFile(), webInfLib);
        }
        catch (IOException ioe)
        {
            throw new MojoExecutionException("Error copying project artifact to: " + webInfLib, ioe);
        }
    }

    /**
     * Builds the Cargo objects in the order they depend on each other. The WAR is added to a
     * standalone configuration rooted at the container home, and properties are set before the
     * container is created from that configuration. The distribution must be installed before its
     * home can be assigned.
     */
    protected void startContainer() throws MojoExecutionException
    {
        WAR war = (WAR) new DefaultDeployableFactory().createDeployable(getContainer().getContainerId(),
                getServiceWebappDirectory().getPath(), DeployableType.WAR);
        war.setContext(getContainerContext());

        ConfigurationFactory configFactory = new DefaultConfigurationFactory();
        LocalConfiguration config = (LocalConfiguration) configFactory.createConfiguration(getContainer()
                .getContainerId(), ContainerType.INSTALLED, ConfigurationType.STANDALONE, getContainerHome().getPath());
        config.addDeployable(war);
        // Configure some properties
        for (Iterator it = getSystemProperties().entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys and values are cast to String, so any other type from getSystemProperties
            // aborts the start with a ClassCastException.
            config.setProperty((String) entry.getKey(), (String) entry.getValue());
        }
        // These are set after the subclass properties, so they override any cargo.servlet.port or
        // cargo.rmi.port given there. The defaults are 8888 and 8889, from Container.
        config.setProperty("cargo.servlet.port", Integer.toString(getContainer().getHttpPort()));
        config.setProperty("cargo.rmi.port", Integer.toString(getContainer().getControlPort()));

        // The archive is downloaded next to the local repository directory, so projects using the
        // same local repository reuse one download. The unpacked copy goes under this project's
        // build directory.
        ProcessSafeZipUrlInstaller installer = new ProcessSafeZipUrlInstaller(getContainer().getInstallerUrl(),
            new File(new File(getLocalRepository().getBasedir()).getParentFile(), "atlassian-test-harness-cargo-installs"),
            new File(getProject().getBuild().getDirectory()));
        installer.install();
        InstalledLocalContainer container = (InstalledLocalContainer) new DefaultContainerFactory().createContainer(
                getContainer().getContainerId(), ContainerType.INSTALLED, config);
        // getHome is only meaningful after install has unpacked the archive.
        container.setHome(installer.getHome());

        // Cargo refuses a null value, so the property is set only when arguments are given.
        if (getContainer().getJvmArgs() != null)
        {
            container.getConfiguration().setProperty("cargo.jvmargs", getContainer().getJvmArgs());
        }
        container.setOutput(getContainerOutputLog().getPath());
        // A new map is set so the puts below have a map to write into. cargo.logging is put before
        // the subclass properties, so an entry of that name from getSystemProperties replaces
        // debug.
        container.setSystemProperties(new HashMap());
        container.getSystemProperties().put("cargo.logging", "debug");
        container.getSystemProperties().putAll(getSystemProperties());
        try
        {
            container.setExtraClasspath(getExtraClassPathElements());
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error getting classpath for " + getServiceName(), e);
        }
        container.start();
        
        // When wait is set, the goal blocks until the container stops. Otherwise it returns with
        // the container still running.
        if(getContainer().getWait())
        {
            getLog().info("Press Ctrl-C to stop the Container...");
            ContainerUtils.waitTillContainerIsStopped(container);
        }
    }

    /**
     * Each entry is used both as a Cargo configuration property and as a container system
     * property, and must be a String pair.
     */
    protected abstract Map getSystemProperties();

    /**
     * Resolution failures thrown here are turned into a MojoExecutionException by startContainer.
     */
    protected abstract String[] getExtraClassPathElements() throws AbstractArtifactResolutionException,
            InvalidDependencyVersionException;

    /**
     * An unset context is handed to Cargo as the empty string rather than null.
     */
    protected String getContainerContext()
    {

        String context = getContainer().getContext();
        return context == null ? "" : context;
    }

    /**
     * When no home is configured, falls back to <build dir>/<serviceName>/Container. The
     * standalone configuration is created at this path.
     */
    private File getContainerHome()
    {
        File containerHome = getContainer().getContainerHome();
        return containerHome != null ? containerHome : new File(getDefaultServiceDirectory(), "Container");
    }
}
