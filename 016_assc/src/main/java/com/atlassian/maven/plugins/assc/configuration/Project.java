package com.atlassian.maven.plugins.assc.configuration;

import com.atlassian.maven.plugins.assc.xml.Component;
import com.atlassian.maven.plugins.assc.xml.ComponentImport;
import com.atlassian.maven.plugins.assc.xml.ModuleType;

import java.io.File;

import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;

/**
 * Representation of a MavenProject as used by this tool
 */
public interface Project
{
    /**
     * Return the MavenProject for this task
     *
     * @return maven project
     */
    public MavenProject getMavenProject();

    /**
     * Return the source directory for the resources of the project
     *
     * @return
     */
    public File getSourceDirectory();

    /**
     * Returns the source output directory for the resources of the project
     *
     * @return
     */
    public File getSourceOutputDirectory();

    /**
     * Return the root directory for the project
     *
     * @return
     */
    public File getProjectDirectory();

    /**
     * Returns the root directory for the output of the project
     *
     * @return
     */
    public File getProjectOutputDirectory();

    /**
     * Returns the annotation scheme associated with this project
     *
     * @return annotation scheme
     */
    public AnnotationScheme getAnnotationScheme();

    /**
     * Returns the dependencies associated with this project
     *
     * @return dependencies
     */
    public Iterable<Dependency> getDependencies();

    /**
     * Returns the predefined package name
     *
     * @return package name
     */
    public String getPackageName();

    /**
     * Returns the atlassian-plugin key used in the descriptor
     *
     * @return
     */
    public String getAtlassianPluginKey();

    /**
     * Returns the location of the source atlassian-plugin.xml file
     *
     * @return
     */
    public File getSourceAtlassianPluginXml();

    /**
     * Returns the location of the target atlassian-plugin.xml
     *
     * @return
     */
    public File getTargetAtlassianPluginXml();

    /**
     * Keeps a list of moduletypes in memory
     *
     * @param moduleTypes
     */
    public void addModuleTypes(final Iterable<ModuleType> moduleTypes);

    /**
     * Keeps a list of component-imports in memory
     *
     * @param componentImports
     */
    public void addComponentImports(final Iterable<ComponentImport> componentImports);

    /**
     * Keeps a list of Components in memory
     *
     * @param components
     */
    public void addComponents(final Iterable<Component> components);

    /**
     * Keeps a list of Components discovered on the classpath in order to build a relationship between the components
     * in this project and the components from dependencies
     * @param component
     */
    public void addClasspathComponent(final Component component);

    /**
     * Returns a list of all the components found in its source-files
     *
     * @return
     */
    public Iterable<Component> getComponents();

    /**
     * Returns a list of all the component-imports found in its source-files
     *
     * @return
     */
    public Iterable<ComponentImport> getComponentImports();

    /**
     * Returns a list of all the ModuleTypes found in its source-files
     *
     * @return
     */
    public Iterable<ModuleType> getModuleTypes();

    /**
     *
     * Returns a list of all the components discovered on the classpath
     * @return
     */
    public Iterable<Component> getClasspathComponents();

    /**
     * Returns the root folder where all the java-code lives for the project
     *
     * @return
     */
    public File getSourceJavaDirectory();

    /**
     * Returns the root directory where the generated java-code should be stored
     *
     * @return
     */
    public File getSourceJavaOutputDirectory();

    /**
     * Returns the name of this tool
     *
     * @return name
     */
    public String getToolName();

    /**
     * Returns the version of this tool
     *
     * @return version
     */
    public String getToolVersion();

    /**
     * Returns the current date
     *
     * @return creation date
     */
    public String getToolCreationDate();
}
