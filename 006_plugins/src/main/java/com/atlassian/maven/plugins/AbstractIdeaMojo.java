package com.atlassian.maven.plugins;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.artifact.resolver.filter.ArtifactFilter;
import org.apache.maven.artifact.resolver.filter.ExcludesArtifactFilter;
import org.apache.maven.artifact.versioning.InvalidVersionSpecificationException;
import org.apache.maven.artifact.versioning.VersionRange;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.Exclusion;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.Resource;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.idea.IdeaXmlWriter;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.project.artifact.InvalidDependencyVersionException;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.cli.CommandLineException;
import org.codehaus.plexus.util.cli.CommandLineUtils;
import org.codehaus.plexus.util.cli.Commandline;
import org.codehaus.plexus.util.cli.StreamConsumer;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Base for mojos that build or patch IDEA iml and ipr files from templates under /default/ and
 * from pom properties. initParam and initAtlassianVariables must run before most methods here.
 */
public abstract class AbstractIdeaMojo extends AbstractMojo
{

    /**
     * Used to access all of the attributes and properties found in the project
     *
     * @see org.apache.maven.project.MavenProject
     */
    @Parameter(defaultValue = "${project}", readonly = true)
    protected MavenProject executedProject;

    /**
     * An easy way to provide feedback to the developer on what the plugin is doing
     *
     * @see org.apache.maven.plugin.logging.Log
     */
    protected Log log;

    /**
     * Will determine whether or not to overwrite files and folders
     */
    @Parameter(property = "overwrite", defaultValue = "false")
    protected boolean overwrite;

    @Component
    protected ArtifactFactory artifactFactory;

    @Parameter(defaultValue = "${localRepository}", readonly = true)
    protected ArtifactRepository localRepo;

    @Component
    protected ArtifactResolver artifactResolver;

    @Component(hint = "maven")
    protected ArtifactMetadataSource artifactMetadataSource;

    protected String appParams;

    /**
     * A reference to the properties that are used in the atlassian-ide-plugin, these include application parameters (such as the version number)
     *
     * @see java.util.Properties
     */
    protected Properties atlassianProperties;

    /**
     * Name of the minimal module that needs to be built and deployed
     */
    protected String CONFLUENCE_APPSERVER_MODULE = "confluence-webapp";

    protected String JIRA_APPSERVER_MODULE = "jira-webapp";

    protected String JIRA_CORE_MODULE = "jira-core";

    protected boolean isJira;

    protected boolean isConfluence;


    // This will ensure that $ mvn idea:idea was run, so the correct library is referenced
    protected static boolean ideaHasBeenRun = false;

    // These are all the application properties as found in the various pom.xmls.
    protected String jndiName;

    protected String driverName;

    protected String url;

    protected String username;

    protected String password;

    protected String appPort;

    protected String rmiPort;

    protected String docBase;

    protected String contextPath;

    /**
     * Initializes each of these variables properly, that get set up by maven plugins/exec configuration
     *
     */
    public void initParam(final MavenProject project, final ArtifactFactory artifactFactory, final ArtifactRepository localRepo, final ArtifactResolver artifactResolver, final ArtifactMetadataSource artifactMetadataSource, final Log log, final boolean overwrite)
    {
        // Nearly every other method reads executedProject, so this must be called first.
        this.executedProject = project;
        this.log = log;
        this.artifactFactory = artifactFactory;
        this.localRepo = localRepo;
        this.artifactResolver = artifactResolver;
        this.artifactMetadataSource = artifactMetadataSource;
        this.overwrite = overwrite;
    }

    /**
     * If you need to perform some processing on other iml files, this may come in handy, otherwise not recommended
     * @param file The iml file to read
     * @return org.dom4j.Document back with all of the elements of the other iml file
     */
    protected Document readXmlDocument(final File file) throws MojoExecutionException
    {
        // The static flag makes idea:idea run at most once per JVM, and only once it has
        // succeeded; on a non-root module callMavenIdea does nothing, so the flag stays false and
        // the check repeats on every read.
        if (!ideaHasBeenRun)
        {
        	callMavenIdea();
        }
        try
        {
            final SAXReader reader = new SAXReader();
            return reader.read(file);
        } catch (final DocumentException e) {
            // Any parse failure, including a missing file, is reported as needing idea:idea,
            // because that goal writes the iml and ipr files read here.
            throw new MojoExecutionException("Please Run   $ mvn idea:idea    before this.", e);
        }
    }

    /**
     * If any iml file in resources folder needs to be called, this is how it would work
     * @param file Name of the file
     * @return org.dom4j.Document back with all of the elements of the iml file
     */
    protected Document readXmlDocument(final String file) throws MojoExecutionException
    {
        try
        {
            final SAXReader reader = new SAXReader();

            final String xmlFullPath = "/default/" + file;

            final InputStream in = getClass().getResourceAsStream(xmlFullPath);

            return reader.read(in);
        } catch (final DocumentException e)
        {
            throw new MojoExecutionException("Unable to read file", e);
        }
    }

    /**
     * All the processings has been done to the structure, now lets write it to disc, but make sure that it is idea
     * prittyfied
     * @param file File to be written
     * @param doc Structure that needs to be written
     */
    protected void writeXmlDocument(final File file, final Document doc) throws MojoExecutionException
    {
        try
        {
            final XMLWriter writer = new IdeaXmlWriter(file);
            writer.write(doc);
            writer.close();
        } catch (final IOException e)
        {
            throw new MojoExecutionException("Unable to write file", e);
        }
    }

    /**
     * Finds the specified components element in the idea xml document
     *
     * @param parent Element to fetch components from
     * @param name   Instance of fetch the element inside the component tag with. An example of the type of name is
     *               NewModuleRootManager
     * @return Element
     */
    protected Element findComponent(final Element parent, final String name)
    {
        return findElement(parent, "component", name);
    }

    /**
     * Will fetch any modules inside the element, if it doesn't exist it will create one
     *
     * @param parent    Element containing all the modules inside it
     * @param filepath Path where the module is stored as an iml file
     * @return Element res or created
     */
    protected Element findModule(final Element parent, final String filepath)
    {
        return findElement(parent, "module", "filepath", filepath);
    }

    /**
     * Find-or-create: the result always carries attrName=attrValue, so repeated calls never add
     * duplicates. attrValue must not be null.
     */
    protected Element findElement(final Element parent, final String name, final String attrName, final String attrValue)
    {
        final Iterator i = parent.elementIterator(name);
        while (i.hasNext())
        {
            final Element element = (Element) i.next();
            if (attrValue.equals(element.attributeValue(attrName)))
            {
                return element;
            }
        }
        return createElement(parent, name).addAttribute(attrName, attrValue);
    }

    /**
     * Same find-or-create, matched on the "name" attribute.
     */
    protected Element findElement(final Element parent, final String name, final String attrValue)
    {
        final Iterator i = parent.elementIterator(name);
        while (i.hasNext())
        {
            final Element element = (Element) i.next();
            if (attrValue.equals(element.attributeValue("name")))
            {
                return element;
            }
        }
        return createElement(parent, name).addAttribute("name", attrValue);
    }

    /**
     * Removes only the first child whose "name" matches.
     */
    protected void removeElement(final Element parent, final String name, final String attrValue)
    {
        final Iterator i = parent.elementIterator(name);
        while (i.hasNext())
        {
            final Element element = (Element) i.next();
            if (attrValue.equals(element.attributeValue("name")))
            {
                parent.remove(element);
                return;
            }
        }
    }

    /**
     * Will remove whatever the value passed in into this function
     *
     * @param parent Element that contains a named element
     * @param name Name of the item we are searching for inside a particular element
     * @param attrName Name of the attribute to match
     * @param attrValue Value of the item we are searching for inside a particular parent element
     */
    protected void removeElement(final Element parent, final String name, final String attrName, final String attrValue)
    {
        // Unlike the three-argument form, this removes every child with a matching attribute, not
        // just the first.
        final Iterator iterator = parent.elementIterator(name);
        while (iterator.hasNext())
        {
            final Element element = (Element) iterator.next();

            for (final Iterator attributeIterator = element.attributeIterator(); attributeIterator.hasNext();)
            {
                final Attribute attribute = (Attribute) attributeIterator.next();
                if (attrName.equals(attribute.getName()) && attrValue.equals(attribute.getValue()))
                {
                    parent.remove(element);
                }
            }


        }
    }

    /**
     * Returns the first child with this name, creating one only when none exists.
     */
    protected Element findElement(final Element parent, final String name)
    {
        Element element = parent.element(name);
        if (element == null)
        {
            element = createElement(parent, name);
        }
        return element;
    }

    /**
     * Matches on the attribute's presence, whatever its value. A newly created element does not
     * get that attribute.
     */
    protected Element findElementWithAttribute(final Element parent, final String name, final String attrName)
    {
        final Iterator i = parent.elementIterator(name);
        while (i.hasNext())
        {
            final Element element = (Element) i.next();
            for (final Iterator j = element.attributeIterator(); j.hasNext();)
            {
                final Attribute attribute = (Attribute) j.next();
                if (attrName.equals(attribute.getName()))
                {
                    return element;
                }
            }
        }
        return createElement(parent, name);
    }

    protected Element createElement(final Element parent, final String name)
    {
        return parent.addElement(name);
    }

    protected String toRelative(final File basedir, String absolutePath)
    {
        final String relative;
        if (absolutePath.startsWith(basedir.getAbsolutePath()))
        {
            // The +1 drops the separator after the base directory: base "/p" and path
            // "/p/src/main" give "src/main". Paths outside the base are kept whole, and
            // backslashes always become slashes.
            relative = absolutePath.substring(basedir.getAbsolutePath().length() + 1);
        } else
        {
            relative = absolutePath;
        }

        return StringUtils.replace(relative, "\\", "/");
    }

    /**
     * Will remove any child element of element that has the name childName
     * @param element    Element to check children of
     * @param childName Name of the child element in question
     */
    protected void removeOldElements(final Element element, final String childName)
    {
        final Iterator iterator = element.elementIterator();
        while (iterator.hasNext())
        {
            final Element child = (Element) iterator.next();
            if (childName.equals(child.getName()))
            {
                element.remove(child);
            }
        }
    }


    /**
     * Used to turn windows back slashes into forward slashes
     * @param dir File path to modify slashes in
     * @return Modified return of dir with inverted slashes, or null if dir is null
     */

    protected String invertSlashes(final String dir)
    {
        return dir != null ? dir.replace('\\','/') : null;
    }

    protected void doDependencyResolution(final MavenProject project, final ArtifactRepository localRepository)
            throws InvalidDependencyVersionException, ProjectBuildingException
    {
    }

    /**
     * Used to retrieve a configuration option of a build plugin from the pom.xml
     * @param artifactId - Artifact id of the plugin whose configuration is read
     * @param key - Name of the configuration option
     * @param defaultValue - Backup default value if it doesn't exist
     * @return value associated with the key
     */

    protected String getPluginSetting(final String artifactId, final String key, final String defaultValue)
    {
        // The first build plugin whose configuration has the key wins. A matching plugin without
        // the key does not stop the search, and the default applies only when no plugin has it.
        for (final Iterator i = executedProject.getBuildPlugins().iterator(); i.hasNext();)
        {
            final Plugin plugin = (Plugin) i.next();
            if (plugin.getArtifactId().equals(artifactId))
            {
                final Xpp3Dom configuration = (Xpp3Dom) plugin.getConfiguration();
                if (configuration != null && configuration.getChild(key) != null)
                {
                    return configuration.getChild(key).getValue();
                }
            }
        }
        return defaultValue;
    }

    /**
     * Used to get all dependencies found within as <dependency> in the pom.xml in the project
     * @return Set of all the dependant artifacts that were used.
     */

    protected Set getProjectArtifacts()
    {
        // Only dependencies declared directly in the pom are returned, not transitive ones. A
        // missing type defaults to jar and a missing scope to compile.
        final Set artifacts = new HashSet();

        for (final Iterator i = executedProject.getDependencies().iterator(); i.hasNext();)
        {
            // Get all the details of the dependency and plug in the values
            final Dependency dep = (Dependency) i.next();
            final String groupId = dep.getGroupId();
            final String artifactId = dep.getArtifactId();

            // createFromVersion takes the version as a single fixed version and does not parse
            // range syntax, unlike createFromVersionSpec used for managed dependencies.
            final VersionRange versionRange = VersionRange.createFromVersion(dep.getVersion());

            String type = dep.getType();
            if (type == null)
            {
                type = "jar";
            }

            final String classifier = dep.getClassifier();
            final boolean optional = dep.isOptional();
            String scope = dep.getScope();

            if (scope == null)
            {
                scope = Artifact.SCOPE_COMPILE;
            }

            // Create an artifact out of the dependency found in the pom.xml
            final Artifact artifact = artifactFactory
                    .createDependencyArtifact(groupId, artifactId, versionRange, type, classifier, scope, optional);

            // A system scoped artifact is never resolved from a repository, so its file is set
            // directly from systemPath.
            if (scope.equalsIgnoreCase(Artifact.SCOPE_SYSTEM))
            {
                artifact.setFile(new File(dep.getSystemPath()));
            }

            // Add the exclusions to each dependency
            final List exclusions = new ArrayList();
            for (final Iterator j = dep.getExclusions().iterator(); j.hasNext();)
            {
                final Exclusion exclusion = (Exclusion) j.next();
                // Exclusions are written as "groupId:artifactId", the pattern form
                // ExcludesArtifactFilter matches against.
                exclusions.add(exclusion.getGroupId() + ":" + exclusion.getArtifactId());
            }

            final ArtifactFilter newFilter = new ExcludesArtifactFilter(exclusions);
            artifact.setDependencyFilter(newFilter);
            artifacts.add(artifact);
        }

        return artifacts;
    }

    private Map createManagedVersionMap(final ArtifactFactory artifactFactory, final String projectId, final DependencyManagement dependencyManagement)
            throws ProjectBuildingException
    {
        Map map;
        // Keyed by each dependency's management key. With no dependency management the shared
        // immutable empty map is returned.
        if (dependencyManagement != null && dependencyManagement.getDependencies() != null)
        {
            map = new HashMap();
            for (final Iterator i = dependencyManagement.getDependencies().iterator(); i.hasNext();)
            {
                final Dependency managedDependency = (Dependency) i.next();

                try
                {
                    final VersionRange versionRange = VersionRange.createFromVersionSpec(managedDependency.getVersion());
                    final Artifact artifact = artifactFactory.createDependencyArtifact(managedDependency.getGroupId(), managedDependency.getArtifactId(),
                            versionRange,
                            managedDependency.getType(),
                            managedDependency.getClassifier(),
                            managedDependency.getScope(),
                            managedDependency.isOptional());
                    map.put(managedDependency.getManagementKey(), artifact);
                } catch (final InvalidVersionSpecificationException e)
                {
                    throw new ProjectBuildingException(
                            projectId,
                            "Unable to parse version '" + managedDependency.getVersion() + "' for dependency '" + managedDependency.getManagementKey()
                                    + "': " + e.getMessage(),
                            e);
                }
            }
        } else
        {
            map = Collections.EMPTY_MAP;
        }
        return map;
    }

    public Log getLog()
    {
        // Falls back to the mojo's own log when initParam was not called or was passed a null log.
        if (log == null)
        {
            log = super.getLog();
        }
        return log;
    }


    /**
     * We set up the atlassianProperties to be used as project (artifact) properties, and isJira and isConfluence require the
     * executedProject's name
     */
    protected void initAtlassianVariables()
    {
        final String artifactId = executedProject.getArtifactId();
        atlassianProperties = executedProject.getProperties();
        // JVM arguments for the run configuration, defaulting to "-Xms128m -Xmx256m".
        appParams = atlassianProperties.getProperty("atlassian.idea.application.params","-Xms128m -Xmx256m");
        // A plain substring test: "jira-core" sets isJira, and an id containing both words sets both
        // flags. Must run before initAppProperties and anything else reading atlassianProperties.
        isJira = artifactId.indexOf("jira") >= 0;
        isConfluence = artifactId.indexOf("confluence") >= 0;
    }

    protected void initAppProperties(final String appServerDependency)
    {
        // Lookup order is the module-specific key, then the generic key, then the default. For
        // "jira-webapp" the port comes from atlassian.idea.application.jira-webapp.port, else
        // atlassian.idea.application.port, else "8080".
        appPort = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".port", atlassianProperties.getProperty("atlassian.idea.application.port", "8080"));
        rmiPort = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".rmiport");
        rmiPort = defaultIfNull(rmiPort, "atlassian.idea.application.rmiport", "8006");
        docBase = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".webapp.docbase");
        // With neither key set, docBase falls back to maven.war.src and can still be null.
        docBase = defaultIfNull(docBase, "atlassian.idea.application.webapp.docbase", atlassianProperties.getProperty("maven.war.src"));
        jndiName = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".db.jndiname");
        jndiName = defaultIfNull(jndiName, "atlassian.idea.application.db.jndiname", "");
        driverName = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".db.drivername");
        driverName = defaultIfNull(driverName, "atlassian.idea.application.db.drivername", "");
        url = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".db.url");
        url = defaultIfNull(url, "atlassian.idea.application.db.url", "");
        username = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".db.username");
        username = defaultIfNull(username, "atlassian.idea.application.db.username", "");
        password = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".db.password");
        password = defaultIfNull(password, "atlassian.idea.application.db.password", "");
        contextPath = atlassianProperties.getProperty("atlassian.idea.application." + appServerDependency + ".webapp.contextpath");
        contextPath = defaultIfNull(contextPath, "atlassian.idea.application.webapp.contextpath", "");
    }

    /**
     * Only null triggers the fallback; an empty string set on the module-specific key is kept as
     * is.
     */
    private String defaultIfNull(final String value, final String key, final String defaultValue) {
        if (value == null)
        {
            return atlassianProperties.getProperty(key, defaultValue);
        }
        else
        {
            return value;
        }

    }

    protected void replace(final File fileToChange, final String regEx, String replacement) throws MojoExecutionException
    {
        try
        {
            if (replacement == null)
            {
                replacement = "";
            }

            final File tmpFile = File.createTempFile("temp", "temp");
            final BufferedReader reader = new BufferedReader(new FileReader(fileToChange));


            final BufferedWriter tempWriter = new BufferedWriter(new FileWriter(tmpFile));
            while (true)
            {
                final String currentLine = reader.readLine();
                if (currentLine == null)
                {
                    break;
                }
                else
                {
                    // regEx is a Java regular expression applied to each line separately, so a
                    // match cannot span lines. A null replacement removes the matches.
                    final String replacedLine = currentLine.replaceAll(regEx, replacement);
                    tempWriter.write(replacedLine);
                    // Every line, the last included, ends with the platform line separator,
                    // whatever the file used before.
                    tempWriter.newLine();
                }
            }

            tempWriter.close();
            reader.close();
            // The temp file, created in the system temp directory, is moved over the original,
            // copied when the two lie on different file systems; a failure leaves the original.
            Files.move(tmpFile.toPath(), fileToChange.toPath(), StandardCopyOption.REPLACE_EXISTING);

        }
        catch (final IOException e)
        {
            throw new MojoExecutionException("failed to read/write to file");
        }
    }


    /**
     * Generically used to set up all the resin environments read from properties
     * modifies resin3_env-module.xml, resin_env-module.xml
     * @param appServerDependency module added as a dependency, also used to name the iml module file
     * @param module directory the iml module file is written to
     * @param isResin3 whether the Resin 3 environment is set up instead of the Resin one
     */
    protected void modifyResinEnvModule(final String appServerDependency, final File module, final boolean isResin3) throws MojoExecutionException {
        final String resinLocation;
        final String regEx;
        final String iml;
        final String moduleName;
        final String variable;
        if (isResin3)
        {
            getLog().info("Creating Resin 3 Environment...");
            regEx = "\\$\\{atlassian.idea.resin3.location\\}";
            // With appServerDependency "jira-webapp" this writes "resin3_env_jira-webapp.iml" from
            // the resource template "resin3_env-module.xml".
            iml = "resin3_env_" + appServerDependency + ".iml";
            variable = "atlassian.idea.resin3.location";
            moduleName = "resin3_env-module";
            // Backslashes become forward slashes before the location is used as a replaceFirst
            // replacement, where '\' is an escape character; a Windows path like "C:\resin"
            // becomes "C:/resin" and survives intact. The value is null when the property is
            // unset.
            resinLocation = invertSlashes(atlassianProperties.getProperty(variable));
        }
        else
        {
            getLog().info("Creating Resin Environment...");
            regEx = "\\$\\{atlassian.idea.resin.location\\}";
            iml = "resin_env_" + appServerDependency + ".iml";
            variable = "atlassian.idea.resin.location";
            moduleName = "resin_env-module";
            resinLocation = invertSlashes(atlassianProperties.getProperty(variable));
        }

        module.mkdirs();
        final File file = new File(module,iml);
        final String resourceName=moduleName+".xml";
        final Document doc = readXmlDocument(resourceName);
        final Element root = doc.getRootElement();


        // Must come before replaceURLElement, which reads the library and CLASSES children without
        // null checks; addJARS creates both for the Resin properties.
        addJARS(root,variable);
        
        final Element componentConfigRoot = findComponent(root, "NewModuleRootManager");

        addMainBuildProjectLibrary(componentConfigRoot);

        replaceURLElement(root, regEx, resinLocation);


        replaceJavaVersion(root,file);

        replaceArtifactId(root,appServerDependency);
        
        writeXmlDocument(file,doc);
    }

    private void addMainBuildProjectLibrary(final Element componentConfigRoot) {
        // Only projects whose artifactId contains "jira" get the project-level "Main Build
        // Resources" library. An existing entry of that name is reused.
        if (executedProject.getArtifactId().indexOf("jira")>=0)
        {
            final Element projectLibrary = findElement(componentConfigRoot,"orderEntry","name","Main Build Resources");
            projectLibrary.addAttribute("type","library").addAttribute("level","project");
        }
    }

    private String moduleName(final File file) {
        final String fileName = file.getName();
        // Drops the last four characters, the ".iml" suffix: "resin_env_jira-webapp.iml" gives
        // "resin_env_jira-webapp".
        return fileName.substring(0,fileName.length()-4);
    }

    /**
     * Replaces the JDK name in the module with the one configured in the properties, or the running java version
     * @param root root of whole document structure ie module
     * @param file iml file of the module, its name selects a module specific JDK name
     */
    protected void replaceJavaVersion(final Element root, final File file) 
    {
        // Precedence: a module-specific atlassian.idea.<module>.jdk.name, used even when empty;
        // then atlassian.idea.jdk.name, only if non-empty; then the running Java version.
        final String moduleName= moduleName(file);
        String jdkName;

        if (atlassianProperties.containsKey("atlassian.idea." + moduleName + ".jdk.name"))
        {
            jdkName = atlassianProperties.getProperty("atlassian.idea." + moduleName + ".jdk.name");
            getLog().info("JDK Name Variable Found - " + moduleName + " used JDK Name " + "\"" + jdkName +"\"" + " instead of Default.");

        }
        else if (atlassianProperties.containsKey("atlassian.idea.jdk.name")
                && atlassianProperties.getProperty("atlassian.idea.jdk.name").length() > 0)
        {
            jdkName = atlassianProperties.getProperty("atlassian.idea.jdk.name");

        }
        else
        {
            final String javaVersion = System.getProperties().getProperty("java.version");
            // The first three characters of a "1.x" java.version give the JDK name: "1.6.0_10"
            // becomes "1.6". A later version is named by its major number: "17.0.2" becomes "17".
            jdkName = javaVersion.startsWith("1.") ? javaVersion.substring(0, 3) : javaVersion.split("[.+-]")[0];
        }
        Element componentConfigRoot = findComponent(root, "NewModuleRootManager");
        findElement(componentConfigRoot, "orderEntry", "type", "jdk").addAttribute("jdkName", jdkName);
    }

    /**
     * Replaces URL in idea in the module
     * @param root arbitrary name of the root element to operate on
     * @param regEx Regular expression of a url to change
     * @param newUrl file path of the url to replace original url with
     */
    protected void replaceURLElement(final Element root,
                                     String regEx, String newUrl )
    {
        Element componentConfigRoot = findElement(root, "component", "NewModuleRootManager");

        final Element orderEntry = findElement(componentConfigRoot, "orderEntry", "type", "module-library");
        // The first module-library orderEntry must already hold a library element with a CLASSES
        // child, supplied by the template or by addJARS.
        final Element library = orderEntry.element("library");
        final Element classes = library.element("CLASSES");
        for (final Iterator i = classes.elementIterator("root"); i.hasNext();)
        {
            final Element classRoot = (Element) i.next();
            String oldUrl = classRoot.attributeValue("url");
            // Only the first occurrence in each url is replaced, and newUrl is a regex
            // replacement, so '$' and '\' in it are treated as group references and escapes.
            oldUrl = oldUrl.replaceFirst(regEx,newUrl);
            classRoot.addAttribute("url", oldUrl);
        }
    }

    /**
     * Modifies the idea *.ipr file
     * @param module path of the module to add to the project
     */
    protected void modifyIpr(final String module) throws MojoExecutionException {

        // The project file is <artifactId>.ipr in the base directory; reading it may first run
        // idea:idea.
        final File file = new File(executedProject.getBasedir(), executedProject.getArtifactId() + ".ipr");
        final Document doc = readXmlDocument(file);
        final Element root = doc.getRootElement();
        final Element componentConfigRoot = findComponent(root,"ProjectModuleManager");
        final Element moduleDir = findElement(componentConfigRoot,"modules");

        // Adds the module path only if the modules list does not already hold it.
        findModule(moduleDir,module);
        writeXmlDocument(file, doc);
    }

    /**
     * Create an option either in WEB or APPLICATION run configurations
     * Lets refer to the XML tag structure as a TREE analogy, where option is the "parent" of all elements of option
     * @param module run configuration element the options are added to
     * @param mainClassName xml tag named "MAIN_CLASS_NAME"
     * @param vmParams xml tag named "VM_PARAMETERS"
     * @param programParams xml tag named "PROGRAM_PARAMETERS"
     * @param workingDir xml tag named "WORKING_DIRECTORY"
     * @param moduleName name of the module the configuration runs
     */
    protected void createOptions(final Element module, final String mainClassName, final String vmParams, final String programParams, final String workingDir, final String moduleName)
    {
        // Each option is found by name and then overwritten, so rerunning updates the values
        // instead of adding duplicates.
        findElement(module, "option", "MAIN_CLASS_NAME").addAttribute
        ("value",mainClassName);
        findElement(module, "option", "VM_PARAMETERS").addAttribute
        ("value", vmParams);
        findElement(module, "option", "PROGRAM_PARAMETERS").addAttribute
        ("value", programParams);
        findElement(module, "option", "WORKING_DIRECTORY").addAttribute
        ("value", workingDir);
        findElement(module, "module", moduleName);
    }

    /**
     * Modifies the iml to remove all child of module type and replace it with ones specified globally by application server
     * @param module Name of the module to add as a dependency
     * @param root Root element node
     */
    protected void replaceArtifactId(final Element root, final String module) throws MojoExecutionException
    {
        Element componentConfigRoot = findElement(root, "component", "NewModuleRootManager");
        // Every existing module dependency is dropped first, so afterwards the given module is the
        // only one until addWebAppModules adds more.
        removeElement(componentConfigRoot, "orderEntry", "type","module");

        // Set the appServer dependency
        addModuleDependency(componentConfigRoot, module);

    }

    /**
     * This will add the web app modules required to be referenced from confluence if there are any
     * @param root root of the module iml structure
     */


    protected void addWebAppModules(final Element root) throws MojoExecutionException {

        if (atlassianProperties.getProperty("appserver.module.dependency")!=null)
        {
            Element config=findElement(root, "component", "NewModuleRootManager");
            final String module = atlassianProperties.getProperty("appserver.module.dependency");
            // The extra module dependencies are added only when the property names
            // confluence-webapp and this project is confluence-webapp itself.
            if (module.equals(CONFLUENCE_APPSERVER_MODULE))
            {
                if (executedProject.getArtifactId().equals(CONFLUENCE_APPSERVER_MODULE))
                {
                    addModuleDependency(config,"confluencerpc");
                    addModuleDependency(config,"functestrpc");
                    addModuleDependency(config,"confluence");
                }

            }
        }
    }

    private void addModuleDependency(final Element root,final String module) {


        // Skips adding if a module entry with this module-name already exists, so calls are
        // idempotent.
        for (final Iterator i=root.elementIterator("orderEntry");i.hasNext();)
        {
            final Element child = (Element) i.next();
            if ("module".equals(child.attributeValue("type"))&&module.equals(child.attributeValue("module-name")))
                return;
                
        }
        createElement(root, "orderEntry").addAttribute("type", "module").addAttribute("module-name", module);
    }

    /**
     * Will set up an environment module from a module template in the resources folder
     * @param name of the variable to lookup in the properties
     * @param moduleToAdd its name selects the template to read from the resources folder
     * @param destPomDir iml file the module is written to
     * @param module module to add as a dependency
     */
    protected void modifyEnvModule(final String name, final File moduleToAdd, final File destPomDir, final String module) throws MojoExecutionException
    {
        // Matches the literal placeholder, e.g. "${atlassian.idea.tomcat.location}" when name is
        // that property.
        final String regEx = "\\$\\{" + name +  "\\}";
        final String envLocation = invertSlashes(atlassianProperties.getProperty(name));

        // The template is picked by the file name alone and read from /default/ on the classpath.
        final Document doc = readXmlDocument(moduleToAdd.getName());
        final Element root=doc.getRootElement();

        addJARS(root,name);
        final Element componentConfigRoot = findComponent(root, "NewModuleRootManager");

        
        addMainBuildProjectLibrary(componentConfigRoot);
        replaceJavaVersion(root, destPomDir);
        replaceURLElement(root, regEx, envLocation);
        replaceArtifactId(root,module);
        writeXmlDocument(destPomDir,doc);
    }

    /**
     * This will add all of the jars required to be referenced into the current iml structure that is referenced
     * @param root The root of the current iml structure that is referenced
     * @param property Name of the property in the pom.xml values
     */
    private void addJARS(final Element root, final String property)
    {
        Element componentConfigRoot=findComponent(root,"NewModuleRootManager");

        Element orderEntry=findElement(componentConfigRoot, "orderEntry","type","module-library");
        // Only the Tomcat, Resin and Resin 3 location properties add jars. For any other property
        // this method only makes sure a module-library orderEntry exists.
        if (property.equals("atlassian.idea.tomcat.location"))
        {
            Element library = findElement(orderEntry,"library","name","Tomcat Libraries");
            Element classes = findElement(library,"CLASSES");
            String tomcatLocation = atlassianProperties.getProperty(property);
            setupTomcatLibraries(tomcatLocation, classes);
        }
        if (property.equals("atlassian.idea.resin.location"))
        {
            Element library = findElement(orderEntry,"library","name","Resin Libraries");
            Element classes = findElement(library,"CLASSES");
            String resinLocation = atlassianProperties.getProperty(property);
            setupResinLibraries(property, resinLocation, classes);
        }
        if (property.equals("atlassian.idea.resin3.location"))
        {
            Element library = findElement(orderEntry,"library","name","Resin 3 Libraries");
            Element classes = findElement(library,"CLASSES");
            String resin3Location = atlassianProperties.getProperty(property);
            setupResinLibraries(property, resin3Location, classes);
        }

    }

    /**
     * Every entry of <location>/lib is added, with no check on the extension; a missing lib folder
     * adds nothing. The url keeps the ${property} placeholder for replaceURLElement to fill in.
     */
    private void setupResinLibraries(final String property, final String resinLocation, final Element classes) {
        final File directory = new File(resinLocation, File.separator+"lib");
        final String[] jars=directory.list();
        for (int i = 0; jars != null && i < jars.length; i++) {
            final String jar = jars[i];
            findElement(classes,"root","url","jar://${" + property +"}/lib/"+jar+"!/");
        }
    }

    private void setupTomcatLibraries(final String tomcatLocation, final Element classes) {
        // A folder missing from the layout adds nothing.
        //first set up common folder from tomcat
        File directory = new File(tomcatLocation, File.separator+"common"+File.separator +"lib");
        String[] jars=directory.list();
        for (int i = 0; jars != null && i < jars.length; i++) {
            final String jar = jars[i];
            // Lookup by url makes reruns idempotent: a jar already listed is not added twice.
            findElement(classes,"root","url","jar://${atlassian.idea.tomcat.location}/common/lib/"+jar+"!/");
        }

        directory = new File(tomcatLocation, File.separator+"bin");
        //next set up bin folder from tomcat
        jars = directory.list();
        for (int i = 0; jars != null && i < jars.length; i++) {
            final String jar = jars[i];
            // Only names ending in "jar" are taken from bin and server/lib, while every entry of
            // common/lib is added.
            if (jar.substring(jar.length()-3).equals("jar"))
            {
                findElement(classes,"root","url","jar://${atlassian.idea.tomcat.location}/bin/"+jar+"!/");
            }
        }

        //finally set up server folder from tomcat
        directory = new File(tomcatLocation, File.separator+"server"+File.separator+"lib");
        jars = directory.list();
        for (int i = 0; jars != null && i < jars.length; i++) {
            final String jar = jars[i];
            if (jar.substring(jar.length()-3).equals("jar"))
            {
                findElement(classes,"root","url","jar://${atlassian.idea.tomcat.location}/server/lib/"+jar+"!/");
            }
        }
    }

    /**
     * Runs "mvn idea:idea -Pidea", adding "-DjdkName=<name>" when atlassian.idea.jdk.name is set.
     * It only runs from the execution root, so a multi-module build starts it once for the whole
     * tree.
     */
    protected void callMavenIdea() throws MojoExecutionException {
    	
    	if (executedProject.isExecutionRoot()){

    		final Commandline commandLine = new Commandline("mvn");

    		commandLine.createArgument().setValue("idea:idea");
    		commandLine.createArgument().setValue("-Pidea");

    		if (executedProject.getProperties().containsKey("atlassian.idea.jdk.name")){
    			final String name = executedProject.getProperties().getProperty("atlassian.idea.jdk.name");
    			if (name != null){
    				commandLine.createArgument().setValue("-DjdkName=" + name);
    			}
    		}

    		try {
    			// The child process inherits this environment so that mvn is found on the PATH;
    			// failing to copy it is only logged and execution continues.
    			commandLine.addSystemEnvironment();
    		} catch (Exception e) {
    			getLog().error("System Failed to load System Environment for $ mvn idea:idea");
    			e.printStackTrace();
    		}

    		final StreamConsumer stdOut = new StreamConsumer()
    		{
    			public void consumeLine(final String line)
    			{
    				System.out.println("    " + line);
    			}
    		};

    		final StreamConsumer stdErr = new StreamConsumer()
    		{
    			public void consumeLine(final String line)
    			{
    				System.err.println("    " + line);
    			}
    		};

    		// Time to run the script
    		int result = -1;
    		try
    		{
    			getLog().info("Executing: [" + commandLine.toString() + "]");
    			// Child output is echoed line by line with a four-space indent; a non-zero exit
    			// code aborts with an exception, so the flag below is never set after a failure.
    			result = CommandLineUtils.executeCommandLine(commandLine, stdOut, stdErr);
    			if (result != 0)
    			{
    				throw new MojoExecutionException("Maven execution failed, exit code: '" + result + "'" + stdOut.toString() + stdErr.toString());
    			}
    		} catch (CommandLineException e)
    		{
    			throw new MojoExecutionException("Can't run goal " );
    		}
    		// We set this variable to true, so that next time doesn't need to call this function.
    		ideaHasBeenRun = true;
    	}
    }

    /**
     * make sure it exist for moduleLib function
     * @param componentConfigRoot
     * @param resourceName
     */

    protected Element createResource(final Element componentConfigRoot, final String resourceName)
    {
        // Finds the module-library orderEntry whose library has this name. Every module-library
        // entry is expected to hold a library child.
        boolean resourceFound = false;
        Element library = null;

        // Run through all orderEntry elements to find the moduleLibrary
        for (final Iterator i = componentConfigRoot.elementIterator("orderEntry"); i.hasNext();)
        {
            final Element orderEntry = (Element) i.next();

            final String type = orderEntry.attributeValue("type");

            if (!"module-library".equals(type))
            {
                continue;
            }

            //find library element
            library = orderEntry.element("library");
            final String name = library.attributeValue("name");
            if (resourceName.equals(name))
            {
                resourceFound = true;
                break;
            }
        }

        if (!resourceFound)
        {
            // Create a new orderEntry => module level
            final Element orderEntry = createElement(componentConfigRoot, "orderEntry").addAttribute("type", "module-library").addAttribute("exported", "");
            library = createElement(orderEntry, "library").addAttribute("name", resourceName);
        }
        return library;
    }

    /**
     * look for build resources in iml, if does not exist, it will create it
     * @param componentConfigRoot root of the module iml structure
     */

    protected void createBuildResource(final Element componentConfigRoot)
    {
        // The module-level library gets $MODULE_DIR$ urls, and createProjectResource's
        // project-level library gets $PROJECT_DIR$ urls.
        final Element lib = createResource(componentConfigRoot, "Build Resources");
        createLibraryResource(lib, true);
    }

    protected void createProjectResource(final Element root)
    {
        final String resourceName = "Main Build Resources";
        final Element lib = findElement(root, "library", "name", resourceName);
        createLibraryResource(lib, false);
    }
    protected void createLibraryResource(final Element parent, final boolean isModuleLevel)
    {
        Element classes =  parent.element("CLASSES");
        if (classes == null)
        {
            classes = createElement(parent, "CLASSES");
        }
        // All old root entries are cleared first, so directories no longer listed in the pom drop
        // out instead of piling up across runs.
        removeOldElements(classes,"root");



        for (final Iterator i= executedProject.getBuild().getResources().iterator();i.hasNext();)
        {
            final Resource resource = (Resource) i.next();
            final String directory = resource.getDirectory();

            // Resources with a targetPath or filtering are skipped, since the source directory
            // would not match what lands on the classpath: filtering changes file contents, and a
            // target path changes where they go.
            if (resource.getTargetPath() != null || resource.isFiltering()) {
                continue;
            }

            final String relativeDir = isModuleLevel ? getModuleFileUrl(directory) : getProjectFileUrl(directory);

            findElement(classes, "root", "url", relativeDir);
        }

        final String extraResources = atlassianProperties.getProperty("atlassian.idea.extra.resources");
        if (extraResources != null)
        {
            final StringTokenizer st = new StringTokenizer(extraResources, ",");
            while (st.hasMoreTokens())
            {
                final String extraResourceDir = st.nextToken();
                findElement(classes, "root", "url", extraResourceDir);
            }
        }

    }

    private String getModuleFileUrl(final File basedir, final String path)
    {
        return "file://$MODULE_DIR$/" + toRelative(basedir, path);
    }

    protected String getModuleFileUrl(final String path)
    {
        return getModuleFileUrl(executedProject.getBasedir(), path);
    }

    private String getProjectFileUrl(final File basedir, final String path)
    {

        // The path is made relative to the working directory of the running JVM, not to the
        // module's base directory.
        return "file://$PROJECT_DIR$/" + toRelative(new File(System.getProperty("user.dir")), path);
    }

    protected String getProjectFileUrl(final String path)
    {
        return getProjectFileUrl(executedProject.getBasedir(), path);
    }

}
