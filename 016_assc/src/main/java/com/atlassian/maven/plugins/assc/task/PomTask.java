/*
 * Edits a Maven pom as a dom4j XML tree. apply reads the file from the source folder, runs four
 * edits in a fixed order on the same Document, then pretty-prints the result to the target file.
 * The edits set an Atlassian-Plugin-Key bundle instruction, drop an Import-Package instruction,
 * and add the annotation scheme's dependency and the project's extra dependencies when no
 * dependency with the same groupId and artifactId exists. A chain of getXxxElement helpers walks
 * down build, plugins, the matching Atlassian plugin, configuration and instructions, creating
 * missing elements on the way so later edits have a parent to add to.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.dom.DOMElement;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * Updates the pom file: adds the plugin key instruction and the required dependencies, and removes the
 * Import-Package instruction.
 */
public class PomTask extends AbstractTask
{
    /**
     * Element name of the bundle instruction that carries the plugin key; it is looked up and
     * created under <instructions>.
     */
    public static final String ATLASSIAN_PLUGIN_KEY = "Atlassian-Plugin-Key";

    /**
     * Supplies the plugin key, the annotation scheme dependency and the extra dependencies used by
     * apply.
     */
    private final Project project;

    public PomTask(final Log log, final FileAndDirectory fileAndDirectory, final Project project)
    {
        super(log, fileAndDirectory);
        this.project = project;
    }

    @Override
    public void apply() throws MojoExecutionException
    {
        try
        {
            // All edits work on this one in-memory Document and nothing reaches disk until
            // writePom runs, so a failure in an earlier step writes nothing.
            Document pom = readPom();
            // Runs before the Import-Package removal; both steps use the same <instructions>
            // element, which this call creates along with any missing ancestors.
            ensureAtlassianPluginKeyIsPresent(pom, project.getAtlassianPluginKey());
            ensureImportPackIsNotPresent(pom);
            ensureDependencyIsPresent(pom, project.getAnnotationScheme().getDependency());
            ensureDependenciesArePresent(pom, project.getDependencies());
            writePom(pom);
        }
        catch (Exception e)
        {
            // Any exception from reading, editing or writing reaches Maven as a
            // MojoExecutionException with the same message.
            throw new MojoExecutionException(e.getMessage());
        }
    }

    private void writePom(final Document document) throws IOException
    {
        // Pretty printing re-indents the whole pom, so the written file's whitespace can differ
        // from the source even where nothing was edited.
        OutputFormat format = OutputFormat.createPrettyPrint();
        // Writes to getTargetFile, while readPom reads from the root source folder, so the edited
        // pom can land in a different place from the one read.
        XMLWriter writer = new XMLWriter(new FileOutputStream(getTargetFile()), format);
        try
        {
            writer.write(document);
        }
        finally
        {
            // Closing in finally flushes the writer and releases the file even when write throws.
            writer.close();
        }
    }

    private Document readPom() throws DocumentException
    {
        SAXReader saxReader = new SAXReader();
        // Resolves the pom as the relative path under the root source folder; an unreadable or
        // malformed file raises DocumentException, which apply wraps.
        return saxReader.read(new File(fileAndDirectory.getRootSourceFolder(), fileAndDirectory.getRelativeFile().getPath()));
    }

    private void ensureImportPackIsNotPresent(Document document)
    {
        // Asks not to create <instructions>; when there is no such element, or no Import-Package
        // under it, nothing is removed.
        Element instructionsElement = getBndInstructionsElement(document, false);
        if (instructionsElement == null)
        {
            return;
        }
        Element importPackageElement = instructionsElement.element("Import-Package");
        if (importPackageElement == null)
        {
            return;
        }
        // Removes only the first Import-Package child, because element() returns the first match;
        // a second one would stay.
        getBndInstructionsElement(document, true).remove(importPackageElement);

    }

    private void ensureAtlassianPluginKeyIsPresent(Document document, String pluginKey)
    {
        // Creates <instructions> and its ancestors when missing, so the new key element always has
        // a parent.
        Element instructionsElement = getBndInstructionsElement(document, true);
        // Only checks for the property; passing false leaves <properties> absent when the pom has
        // none.
        Element propertyAtlassianPluginKeyElement = getPropertyAtlassianPluginKeyElement(document, false);
        String pluginKeyValue;
        // Refer to the pom property when the project already defines one
        if (propertyAtlassianPluginKeyElement != null)
        {
            // For example, a pom whose <properties> holds <atlassian.plugin.key> gets the text
            // ${atlassian.plugin.key}, which Maven resolves from that property at build time;
            // otherwise the literal key from the project is written.
            pluginKeyValue = "${atlassian.plugin.key}";
        }
        else
        {
            pluginKeyValue = pluginKey;
        }

        // An existing Atlassian-Plugin-Key is left exactly as it is, whatever its value; only a
        // missing one is added.
        Element atlassianPluginKeyElement = instructionsElement.element(ATLASSIAN_PLUGIN_KEY);
        if (atlassianPluginKeyElement != null)
        {
            return;
        }
        // Giving new elements the root's namespace keeps them in the POM namespace; an element
        // with no namespace under a namespaced parent would be written with an empty xmlns
        // declaration.
        DOMElement domElement = new DOMElement(ATLASSIAN_PLUGIN_KEY, document.getRootElement().getNamespace());
        domElement.setText(pluginKeyValue);
        instructionsElement.add(domElement);
    }

    private Element getPropertyAtlassianPluginKeyElement(Document document, boolean createIfMissing)
    {
        Element propertiesElement = getPropertiesElement(document, createIfMissing);
        if (propertiesElement == null)
        {
            return null;
        }
        return propertiesElement.element("atlassian.plugin.key");
    }

    private void ensureDependenciesArePresent(Document document, Iterable<Dependency> dependencies)
    {
        // Each dependency gets its own presence check, so entries already in the pom, or repeated
        // in the list, are added once.
        for (Dependency dependency : dependencies)
        {
            ensureDependencyIsPresent(document, dependency);
        }
    }

    private void ensureDependencyIsPresent(Document document, Dependency dependency)
    {
        // Creates <dependencies> under the root when the pom has none, so the add below has a
        // parent.
        Element dependenciesElement = getDependenciesElement(document, true);
        // dom4j returns a list backed by the <dependencies> element, so the add that addDependency
        // makes on this list inserts into the document.
        List<Element> dependencies = dependenciesElement.elements("dependency");
        // Matching is by groupId and artifactId only; an entry with the same coordinates but
        // another version or scope counts as present and is not changed.
        Element dependencyElement = getDependencyElement(dependency.getGroupId(), dependency.getArtifactId(), dependencies);
        if (dependencyElement == null)
        {
            addDependency(document, dependencies, dependency.getGroupId(), dependency.getArtifactId(), dependency.getVersion(), dependency.getScope());
        }
    }

    private Element getDependenciesElement(final Document document, final boolean createIfMissing)
    {
        Element dependenciesElement = document.getRootElement().element("dependencies");
        if (dependenciesElement != null)
        {
            return dependenciesElement;
        }
        if (createIfMissing)
        {
            dependenciesElement = new DOMElement("dependencies", document.getRootElement().getNamespace());
            document.getRootElement().add(dependenciesElement);
        }
        return dependenciesElement;

    }

    private Element getBndInstructionsElement(final Document document, final boolean createIfMissing)
    {
        Element ampsConfigurationElement = getAmpsConfigurationElement(document, true);
        if (ampsConfigurationElement == null)
        {
            return null;
        }

        Element instructionsElement = ampsConfigurationElement.element("instructions");
        if (instructionsElement == null && createIfMissing)
        {
            instructionsElement = new DOMElement("instructions", ampsConfigurationElement.getNamespace());
            ampsConfigurationElement.add(instructionsElement);
        }
        return instructionsElement;
    }

    private Element getAmpsConfigurationElement(final Document document, final boolean createIfMissing)
    {
        Element ampsPluginElement = getAmpsPluginElement(document, true);
        if (ampsPluginElement == null)
        {
            return null;
        }
        Element configurationElement = ampsPluginElement.element("configuration");
        if (configurationElement == null && createIfMissing)
        {
            configurationElement = new DOMElement("configuration", ampsPluginElement.getNamespace());
            ampsPluginElement.add(configurationElement);
        }
        return configurationElement;
    }

    private Element getAmpsPluginElement(final Document document, final boolean createIfMissing)
    {
        Element pluginsElement = getPluginsElement(document, createIfMissing);
        if (pluginsElement == null)
        {
            return null;
        }
        List<Element> pluginElements = pluginsElement.elements("plugin");
        Element pluginElement = null;
        for (Element tempPluginElement : pluginElements)
        {
            Element groupIdElement = tempPluginElement.element("groupId");
            Element artifactIdElement = tempPluginElement.element("artifactId");
            // Picks the first <plugin> whose groupId is com.atlassian.maven.plugins and whose
            // artifactId fully matches the pattern: maven-jira-plugin or maven-amps-plugin
            // qualify, maven-jira-plugin-extra does not, since matches() must cover the whole
            // string.
            if (groupIdElement != null && "com.atlassian.maven.plugins".equals(groupIdElement.getText()) && artifactIdElement.getText().matches("maven-(amps|crowd|bamboo|confluence|fecru|jira|refapp)-plugin"))
            {
                pluginElement = tempPluginElement;
                break;
            }
        }
        if (pluginElement != null)
        {
            return pluginElement;
        }
        if (createIfMissing)
        {
            // With no matching plugin, a bare maven-amps-plugin entry with only groupId and
            // artifactId is appended, so the instructions can be added under it.
            pluginElement = new DOMElement("plugin", pluginsElement.getNamespace());
            Element groupIdElement = new DOMElement("groupId", pluginElement.getNamespace());
            groupIdElement.setText("com.atlassian.maven.plugins");
            pluginElement.add(groupIdElement);
            Element artifactIdElement = new DOMElement("artifactId", pluginElement.getNamespace());
            artifactIdElement.setText("maven-amps-plugin");
            pluginElement.add(artifactIdElement);
            pluginsElement.add(pluginElement);
        }
        return pluginElement;
    }

    private Element getPluginElement(final Document document, final boolean createIfMissing)
    {
        Element pluginsElement = getPluginsElement(document, createIfMissing);
        if (pluginsElement == null)
        {
            return null;
        }
        Element pluginElement = pluginsElement.element("plugin");
        if (pluginElement == null && createIfMissing)
        {
            pluginElement = new DOMElement("plugin");
            pluginsElement.add(pluginElement);
        }
        return pluginElement;
    }

    /**
     * Returns <build><plugins>, appending either element in its parent's namespace when missing
     * and createIfMissing is true; with false, a pom lacking either gets null.
     */
    private Element getPluginsElement(final Document document, final boolean createIfMissing)
    {
        Element buildElement = getBuildElement(document, createIfMissing);
        if (buildElement == null)
        {
            return null;
        }
        Element pluginsElement = buildElement.element("plugins");
        if (pluginsElement == null && createIfMissing)
        {
            pluginsElement = new DOMElement("plugins", buildElement.getNamespace());
            buildElement.add(pluginsElement);
        }
        return pluginsElement;
    }

    private Element getBuildElement(final Document document, final boolean createIfMissing)
    {
        Element buildElement = document.getRootElement().element("build");
        if (buildElement == null && createIfMissing)
        {
            buildElement = new DOMElement("build", document.getRootElement().getNamespace());
            document.getRootElement().add(buildElement);
        }
        return buildElement;
    }

    private Element getPropertiesElement(final Document document, final boolean createIfMissing)
    {
        Element propertiesElement = document.getRootElement().element("properties");
        if (propertiesElement == null && createIfMissing)
        {
            propertiesElement = new DOMElement("properties", document.getRootElement().getNamespace());
            document.getRootElement().add(propertiesElement);
        }
        return propertiesElement;
    }

    private Element getDependencyElement(final String groupId, final String artifactId, final List<Element> dependencies)
    {
        Element dependencyElement = null;
        for (Element tempDependencyElement : dependencies)
        {
            Element groupIdElement = tempDependencyElement.element("groupId");
            Element artifactIdElement = tempDependencyElement.element("artifactId");
            // Dependencies without a groupId are skipped; the first entry whose groupId and
            // artifactId both equal the given ones is returned, or null when none does.
            if (groupIdElement != null && groupId.equals(groupIdElement.getText()) && artifactId.equals(artifactIdElement.getText()))
            {
                dependencyElement = tempDependencyElement;
                break;
            }
        }
        return dependencyElement;
    }

    private void addDependency(Document document, List<Element> dependencies, String groupId, String artifactId, String version, String scope)
    {
        // Builds the <dependency> with four child elements in the order groupId, artifactId,
        // version, scope, all in the root's namespace.
        Element dependencyElement = new DOMElement("dependency", document.getRootElement().getNamespace());
        Element groupIdElement = new DOMElement("groupId", document.getRootElement().getNamespace());
        groupIdElement.setText(groupId);
        dependencyElement.add(groupIdElement);
        Element artifactIdElement = new DOMElement("artifactId", document.getRootElement().getNamespace());
        artifactIdElement.setText(artifactId);
        dependencyElement.add(artifactIdElement);
        Element versionElement = new DOMElement("version", document.getRootElement().getNamespace());
        versionElement.setText(version);
        dependencyElement.add(versionElement);
        Element scopeElement = new DOMElement("scope", document.getRootElement().getNamespace());
        scopeElement.setText(scope);
        dependencyElement.add(scopeElement);
        // Appending to the backed list adds the new dependency as the last child of
        // <dependencies>.
        dependencies.add(dependencyElement);
    }
}
