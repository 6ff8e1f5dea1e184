package com.atlassian.maven.plugins.assc.configuration;

import com.atlassian.maven.plugins.assc.xml.AtlassianPluginDescriptorParser;
import com.atlassian.maven.plugins.assc.xml.Component;
import com.atlassian.maven.plugins.assc.xml.ComponentImport;
import com.atlassian.maven.plugins.assc.xml.ModuleType;
import com.google.common.collect.Lists;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;

/**
 * Default implementation of a {@link Project}
 */
public class DefaultProject implements Project
{
    /**
     * Holds the tool's working state for one Maven project.
     */
    public static final String DEFAULT_PACKAGE_NAME = "com.atlassian.plugins";
    public static final String PREPARE_OUTPUT_FOLDER = "target/atlassian-spring-scanner-task";
    public static final String ATLASSIAN_PLUGIN_KEY_FORMAT = "%s.%s";
    /**
     * Gives timestamps with milliseconds and a numeric zone offset. One static instance is shared
     * by every DefaultProject.
     */
    public static final SimpleDateFormat CREATION_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private final AnnotationScheme annotationScheme;
    private AtlassianPluginDescriptorParser xmlDescriptorParser;
    private String packageName;
    private Iterable<Dependency> dependencies;
    private final MavenProject mavenProject;
    private List<ModuleType> moduleTypes = Lists.newArrayList();
    private List<Component> components = Lists.newArrayList();
    private List<Component> classpathComponents = Lists.newArrayList();
    private List<ComponentImport> componentImports = Lists.newArrayList();

    /**
     * @param mavenProject
     * @param annotationScheme
     * @param dependencies
     */
    public DefaultProject(final MavenProject mavenProject,
                          final AnnotationScheme annotationScheme,
                          final Iterable<Dependency> dependencies,
                          final String packageName)
    {
        this.mavenProject = mavenProject;
        this.annotationScheme = annotationScheme;
        this.dependencies = dependencies;
        this.packageName = packageName;
    }

    /**
     * Return the MavenProject for this task
     *
     * @return maven project
     */
    public MavenProject getMavenProject()
    {
        return mavenProject;
    }

    /**
     * Return the source directory for the resources of the project
     *
     * @return
     */
    public File getSourceDirectory()
    {
        return new File(getProjectDirectory(), "src");
    }

    /**
     * Return the root directory for the project
     *
     * @return
     */
    public File getProjectDirectory()
    {
        return mavenProject.getBasedir();
    }

    /**
     * Returns the source output directory for the resources of the project
     *
     * @return
     */
    public File getSourceOutputDirectory()
    {
        // Creates the folder on access so callers can write into it directly.
        File file = new File(getProjectOutputDirectory(), "src");
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Returns the root directory for the output of the project
     *
     * @return
     */
    public File getProjectOutputDirectory()
    {
        // Resolves to <basedir>/target/atlassian-spring-scanner-task.
        File file = new File(getProjectDirectory(), PREPARE_OUTPUT_FOLDER);
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Returns the root directory for the javacode in the project
     *
     * @return
     */
    public File getMainDirectory()
    {
        return new File(getSourceDirectory(), "main");
    }

    /**
     * Returns the root directory for the resources in the project
     *
     * @return
     */
    public File getResourcesDirectory()
    {
        return new File(getMainDirectory(), "resources");
    }

    /**
     * Returns the location of the source atlassian-plugin.xml file
     *
     * @return
     */
    public File getSourceAtlassianPluginXml()
    {
        return new File(getResourcesDirectory(), "atlassian-plugin.xml");
    }

    /**
     * Returns the location of the target atlassian-plugin.xml
     *
     * @return
     */
    public File getTargetAtlassianPluginXml()
    {
        // Only the parent folders are created, not the file. Full path:
        // <basedir>/target/atlassian-spring-scanner-task/src/main/resources/atlassian-plugin.xml.
        File file = new File(getSourceOutputDirectory(), "main/resources/atlassian-plugin.xml");
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Returns the atlassian-plugin key used in the descriptor
     *
     * @return
     */
    public String getAtlassianPluginKey()
    {
        // groupId "org.foo" and artifactId "bar" give the key "org.foo.bar".
        return String.format(ATLASSIAN_PLUGIN_KEY_FORMAT, mavenProject.getGroupId(), mavenProject.getArtifactId());
    }

    /**
     * Returns the annotation scheme associated with this project
     *
     * @return annotation scheme
     */
    public AnnotationScheme getAnnotationScheme()
    {
        return annotationScheme;
    }

    /**
     * Returns the dependencies associated with this project
     *
     * @return dependencies
     */
    public Iterable<Dependency> getDependencies()
    {
        return dependencies;
    }

    /**
     * Returns the predefined package name
     *
     * @return package name
     */
    public String getPackageName()
    {
        return packageName;
    }

    /**
     * Keeps a list of Components in memory
     *
     * @param components
     */
    public void addComponents(final Iterable<Component> components)
    {
        // The iterable is copied first and then appended. Earlier additions are kept, along with
        // order and duplicates. A null argument makes Guava's newArrayList throw.
        this.components.addAll(Lists.newArrayList(components));
    }

    /**
     * Keeps a list of Components discovered on the classpath in order to build a relationship between the components
     * in this project and the components from dependencies
     * @param component
     */
    public void addClasspathComponent(final Component component) {
        classpathComponents.add(component);
    }

    /**
     * Returns a list of all the components found in its source-files
     *
     * @return
     */
    public Iterable<Component> getComponents()
    {
        // Returns the backing list itself, so later additions show through it.
        return components;
    }

    /**
     * Returns a list of all the component-imports found in its source-files
     *
     * @return
     */
    public Iterable<ComponentImport> getComponentImports()
    {
        return componentImports;
    }

    /**
     * Returns a list of all the ModuleTypes found in its source-files
     *
     * @return
     */
    public Iterable<ModuleType> getModuleTypes()
    {
        return moduleTypes;
    }

    /**
     *
     * Returns a list of all the components discovered on the classpath
     * @return
     */
    public Iterable<Component> getClasspathComponents() {
        return classpathComponents;
    }

    /**
     * Returns the root folder where all the java-code lives for the project
     *
     * @return
     */
    public File getSourceJavaDirectory()
    {
        // Only the first compile source root is used. With no roots, get(0) throws
        // IndexOutOfBoundsException.
        return new File(mavenProject.getCompileSourceRoots().get(0));
    }

    /**
     * Returns the root directory where the generated java-code should be stored
     *
     * @return
     */
    public File getSourceJavaOutputDirectory()
    {
        File file = new File(getSourceOutputDirectory(), "main/java");
        if (!file.exists())
        {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Returns the name of this tool
     *
     * @return name
     */
    public String getToolName()
    {
        return "com.atlassian.maven.plugins:assc-maven.plugin";
    }

    /**
     * Returns the version of this tool
     *
     * @return version
     */
    public String getToolVersion()
    {
        return "1.0-m02-SNAPSHOT";
    }

    /**
     * Returns the current date
     *
     * @return creation date
     */
    public String getToolCreationDate()
    {
        // Produces a fresh timestamp on every call, so repeated calls can differ.
        return CREATION_DATE_FORMAT.format(new Date());
    }

    /**
     * Keeps a list of component-imports in memory
     *
     * @param componentImports
     */
    public void addComponentImports(final Iterable<ComponentImport> componentImports)
    {
        // Appends a copy, and repeated calls accumulate entries.
        this.componentImports.addAll(Lists.newArrayList(componentImports));
    }

    /**
     * Keeps a list of moduletypes in memory
     *
     * @param moduleTypes
     */
    public void addModuleTypes(final Iterable<ModuleType> moduleTypes)
    {
        this.moduleTypes.addAll(Lists.newArrayList(moduleTypes));
    }
}
