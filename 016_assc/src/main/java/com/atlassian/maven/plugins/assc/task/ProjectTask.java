/*
 * Edits the pom through Maven's object model rather than raw XML. apply changes the in-memory
 * Model of the project's MavenProject, then serializes that whole Model to the target file with
 * MavenXpp3Writer. Matching Atlassian plugins get an Atlassian-Plugin-Key instruction and lose
 * Import-Package. The annotation scheme dependency and the project's extra dependencies are then
 * appended when the list does not already contain them.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;

import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.xml.Xpp3Dom;

public class ProjectTask extends AbstractTask
{
    public static final String ATLASSIAN_MAVEN_PLUGINS_GROUPID = "com.atlassian.maven.plugins";
    public static final String MAVEN_AMPS_PLUGIN_ARTIFACTID = "maven-amps-plugin";
    public static final String ATLASSIAN_PLUGIN_KEY = "Atlassian-Plugin-Key";

    private final Project project;

    public ProjectTask(final Log log, final FileAndDirectory fileAndDirectory, final Project project)
    {
        super(log, fileAndDirectory);
        this.project = project;
    }

    @Override
    public void apply() throws MojoExecutionException
    {
        ensureAtlassianPluginKeyIsPresent();
        ensureAnnotationSchemeDependencyIsPresent();
        ensureDependenciesArePresent();
        // Writes the full Model, so the file is regenerated from the model and the original pom's
        // comments and formatting are not kept.
        writePom(project.getMavenProject().getModel());
    }

    private void ensureAnnotationSchemeDependencyIsPresent()
    {
        // Presence is decided by List.contains, so it follows how Dependency defines equals.
        if (!project.getMavenProject().getDependencies().contains(this.project.getAnnotationScheme().getDependency()))
        {
            project.getMavenProject().getDependencies().add(this.project.getAnnotationScheme().getDependency());
        }
    }

    private void ensureDependenciesArePresent()
    {
        for (Dependency dependency : this.project.getDependencies())
        {
            if (!project.getMavenProject().getDependencies().contains(dependency))
            {
                project.getMavenProject().getDependencies().add(dependency);
            }
        }
    }

    private void ensureAtlassianPluginKeyIsPresent()
    {
        // Every plugin with a matching groupId and artifactId is edited; the loop does not stop at
        // the first, unlike the search in the XML-based PomTask.
        for (Plugin plugin : project.getMavenProject().getBuild().getPlugins())
        {
            if (ATLASSIAN_MAVEN_PLUGINS_GROUPID.equals(plugin.getGroupId()) &&
                    plugin.getArtifactId() != null && plugin.getArtifactId().matches("maven-(amps|crowd|bamboo|confluence|fecru|jira|refapp)-plugin"))
            {
                // Treats an existing configuration as an Xpp3Dom, the form Maven uses for parsed
                // plugin configuration; a missing one is created and attached.
                Xpp3Dom configuration = (Xpp3Dom) plugin.getConfiguration();
                if (configuration == null)
                {
                    configuration = new Xpp3Dom("configuration");
                    plugin.setConfiguration(configuration);
                }
                Xpp3Dom instructions = configuration.getChild("instructions");
                if (instructions == null)
                {
                    instructions = new Xpp3Dom("instructions");
                    configuration.addChild(instructions);
                }
                // An existing key instruction is kept unchanged; a new one takes the project's key
                // as literal text, with no lookup of an atlassian.plugin.key property.
                Xpp3Dom atlassianPluginKey = instructions.getChild(ATLASSIAN_PLUGIN_KEY);
                if (atlassianPluginKey == null)
                {
                    atlassianPluginKey = new Xpp3Dom(ATLASSIAN_PLUGIN_KEY);
                    atlassianPluginKey.setValue(project.getAtlassianPluginKey());
                    instructions.addChild(atlassianPluginKey);
                }
                Xpp3Dom importPackage = instructions.getChild("Import-Package");
                if (importPackage != null)
                {
                    // Walks the children by index and removes those named Import-Package.
                    for (int i = 0; i < instructions.getChildCount(); i++)
                    {
                        if ("Import-Package".equals(instructions.getChild(i).getName()))
                        {
                            instructions.removeChild(i);
                        }
                    }
                }
            }
        }
    }

    private void writePom(final Model model) throws MojoExecutionException
    {
        // try-with-resources closes the stream on success and on failure; an IOException is
        // rethrown with the target path in its message and the cause attached.
        try (FileOutputStream out = new FileOutputStream(getTargetFile()))
        {
            MavenXpp3Writer writer = new MavenXpp3Writer();
            writer.write(out, model);
        }
        catch (IOException e)
        {
            throw new MojoExecutionException("Could not write " + getTargetFile(), e);
        }
    }
}
