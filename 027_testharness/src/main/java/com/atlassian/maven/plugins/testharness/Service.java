/*
 * Holds the nested service configuration: config and webapp directories, dependencies to install
 * into the webapp, artifacts to exclude, regexes of jars to remove given inline or in a file, and
 * flags about installing the current project. Three of the list fields start as empty lists, so
 * absent configuration gives empty lists rather than null. Unset directories stay null for the
 * mojos to replace with defaults.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Service
{
    /**
     * @parameter
     */
    private File configDirectory;
    
    /**
     * @parameter
     */
    private File webappDirectory;
    
    /**
     * @parameter
     */
    private List applicationDependencies = new ArrayList();
    
    /**
     * @parameter
     */
    private List excludeArtifacts = new ArrayList();
    
    /**
     * @parameter default-value="true"
     */
    private boolean installThisArtifact = true;
    
    /**
     * @parameter default-value="false"
     */
    private boolean forceInstallAsWebApplicationComponent = false;
    
    /**
     * @parameter default-value="false"
     */
    private boolean bundledPlugin = false;
    
    /**
     * @parameter
     */
    private List jarsToRemove = new ArrayList();
    
    /**
     * @parameter
     */
    private File removeJarFileRegexes;

    /**
     * @parameter
     */
    private List additionalPluginsToInstall;

    /**
     * @parameter default-value="true"
     */
    private boolean installCurrentProject = true;

    /**
     * Null unless configured; the mojo then uses <build dir>/<serviceName>/<serviceName>-config.
     */
    public File getConfigDirectory()
    {
        return configDirectory;
    }
    
    public void setConfigDirectory(File configDirectory)
    {
        this.configDirectory = configDirectory;
    }
    
    /**
     * Null unless configured; the mojo then uses <build dir>/<serviceName>/<serviceName>-webapp.
     */
    public File getWebappDirectory()
    {
        return webappDirectory;
    }

    public void setWebappDirectory(File webappDirectory)
    {
        this.webappDirectory = webappDirectory;
    }

    /**
     * installDependencies copies these into the webapp's WEB-INF/lib.
     */
    public List getApplicationDependencies()
    {
        return applicationDependencies;
    }

    public void setApplicationDependencies(List applicationDependencies)
    {
        this.applicationDependencies = applicationDependencies;
    }

    /**
     * Passed to the copy and resolve helpers in the mojo to filter artifacts.
     */
    public List getExcludeArtifacts()
    {
        return excludeArtifacts;
    }

    public void setExcludeArtifacts(List excludeArtifacts)
    {
        this.excludeArtifacts = excludeArtifacts;
    }

    /**
     * The artifact is copied only when this is true and the project also has a built file.
     */
    public boolean getInstallThisArtifact()
    {
        return installThisArtifact;
    }
    
    public void setInstallThisArtifact(boolean installThisArtifact)
    {
        this.installThisArtifact = installThisArtifact;
    }

    public boolean isForceInstallAsWebApplicationComponent()
    {
        return forceInstallAsWebApplicationComponent;
    }

    public void setForceInstallAsWebApplicationComponent(boolean forceInstallAsWebApplicationComponent)
    {
        this.forceInstallAsWebApplicationComponent = forceInstallAsWebApplicationComponent;
    }

    public boolean isBundledPlugin()
    {
        return bundledPlugin;
    }

    public void setBundledPlugin(boolean bundledPlugin)
    {
        this.bundledPlugin = bundledPlugin;
    }

    /**
     * Each regex is matched against whole jar file names in WEB-INF/lib and merged with the
     * regexes from removeJarFileRegexes.
     */
    public List getJarsToRemove()
    {
        return jarsToRemove;
    }

    public void setJarsToRemove(List jarsToRemove)
    {
        this.jarsToRemove = jarsToRemove;
    }

    /**
     * Text file with one regex per line; when null, only the inline jarsToRemove list applies.
     */
    public File getRemoveJarFileRegexes()
    {
        return removeJarFileRegexes;
    }

    public void setRemoveJarFileRegexes(File removeJarFileRegexes)
    {
        this.removeJarFileRegexes = removeJarFileRegexes;
    }

    public List getAdditionalPluginsToInstall()
    {
        return additionalPluginsToInstall;
    }

    public void setAdditionalPluginsToInstall(List additionalPluginsToInstall)
    {
        this.additionalPluginsToInstall = additionalPluginsToInstall;
    }

    public boolean isInstallCurrentProject()
    {
        return installCurrentProject;
    }

    public void setInstallCurrentProject(boolean installCurrentProject)
    {
        this.installCurrentProject = installCurrentProject;
    }
}
