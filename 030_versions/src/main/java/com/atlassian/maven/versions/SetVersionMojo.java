/*
 * Sets one new version across every project in a Maven reactor by editing the pom files' text in
 * place. Each pom is read raw, without inheritance or interpolation and with source line numbers
 * tracked, and stored under a groupId:artifactId key next to the project's resolved model. For
 * each raw model, execute records a line-number change for the project's own version, for a parent
 * reference to another reactor project, and for versioned dependencies and managed dependencies
 * that point at reactor projects. Only after all changes are collected does writeChanges rewrite
 * each affected pom, replacing the version element on each recorded line.
 */
package com.atlassian.maven.versions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.DependencyManagement;
import org.apache.maven.model.InputLocation;
import org.apache.maven.model.InputSource;
import org.apache.maven.model.Model;
import org.apache.maven.model.Parent;
import org.apache.maven.model.io.DefaultModelReader;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.IOUtil;

/**
 * aggregator = true makes Maven run this goal once for the whole reactor, not once per module.
 */
@Mojo(name = "set", aggregator = true)
public class SetVersionMojo extends AbstractMojo
{
    @Parameter(readonly = true, defaultValue = "${reactorProjects}")
    private List<MavenProject> reactorProjects;

    @Parameter(property = "newVersion", required = true)
    private String newVersion;

    @Parameter(readonly = true)
    MavenSession session;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // A TreeMap keeps models in sorted key order for processing and logging; the raw models
        // keep literal text such as ${project.groupId} and carry InputLocation line numbers.
        Map<String, Model> models = new TreeMap<String, Model>();
        // Resolved models are used only to substitute groupId and artifactId placeholders in
        // dependency coordinates.
        Map<String, Model> resolvedModels = new HashMap<String, Model>();
        DefaultModelReader reader = new DefaultModelReader();

        for (MavenProject project : reactorProjects)
        {
            InputSource inputSource = new InputSource();
            inputSource.setLocation(project.getFile().getAbsolutePath());
            try
            {
                // Passing the InputSource through the options makes the reader attach locations to
                // the model's elements, which addChange needs.
                final Model model = reader.read(project.getFile(), createOptions(inputSource));

                // The key uses the project's resolved coordinates, so a module that inherits its
                // groupId is still found; a repeated key replaces the earlier entry.
                final String key = createKey(project.getGroupId(), project.getArtifactId());
                models.put(key, model);
                resolvedModels.put(key, project.getModel());
            }
            catch (IOException ex)
            {
                throw new MojoExecutionException("Failed to load pom file at " + project.getFile(), ex);
            }
        }

        Map<String, List<Change>> changes = new TreeMap<String, List<Change>>();
        for (Map.Entry<String, Model> modelEntry : models.entrySet())
        {
            final Model model = modelEntry.getValue();
            final Model resolvedModel = resolvedModels.get(modelEntry.getKey());

            getLog().info("Processing " + modelEntry.getKey());
            // A null version means the raw pom inherits it from its parent, so only the parent
            // reference below is changed.
            if (model.getVersion() != null)
            {
                getLog().info("   Setting version for project");
                addChange(changes, modelEntry.getKey(), this.newVersion, model.getLocation("version"));
            }

            final Parent parent = model.getParent();
            if (parent != null)
            {
                // A parent outside the reactor is left untouched.
                final String key = createKey(parent.getGroupId(), parent.getArtifactId());
                if (models.containsKey(key))
                {
                    getLog().info("   Setting version for parent reference:" + key);
                    addChange(changes, modelEntry.getKey(), this.newVersion, parent.getLocation("version"));
                }
            }

            processDependencies(model.getDependencies(), resolvedModel, models, changes, modelEntry);

            final DependencyManagement dependencyManagement = model.getDependencyManagement();
            if (dependencyManagement != null)
            {
                processDependencies(dependencyManagement.getDependencies(), resolvedModel, models, changes, modelEntry);
            }
        }

        try
        {
            writeChanges(changes, models);
        }
        catch (IOException ex)
        {
            throw new MojoExecutionException("Failed to write models", ex);
        }
    }

    private void processDependencies(List<Dependency> deps, Model resolvedModel, Map<String, Model> models,
            Map<String, List<Change>> changes, Map.Entry<String, Model> modelEntry) throws MojoExecutionException
    {
        if (deps != null)
        {
            for (Dependency dependency : deps)
            {
                // For example, groupId ${project.groupId} with resolved groupId com.x and
                // artifactId foo gives the key com.x:foo; any other placeholder makes
                // simpleInterpolate return null, so the key is null.
                final String key = createKey(simpleInterpolate(dependency.getGroupId(), resolvedModel),
                        simpleInterpolate(dependency.getArtifactId(), resolvedModel));

                if (key == null)
                {
                    getLog().warn("   Skipped dependency with id:" + dependency.getGroupId() + ":" + dependency.getArtifactId()
                            + ", could to determine if coordinates match reactor projects.");
                    continue;
                }

                if ((dependency.getVersion() != null) && models.containsKey(key))
                {
                    // These expressions resolve to the project's own version, so the line is left
                    // as written; any other versioned reference to a reactor project has its
                    // version element replaced with newVersion.
                    if ("${project.version}".equals(dependency.getVersion()) || "${pom.version}".equals(dependency.getVersion()))
                    {
                        getLog().debug("   Skipping dependency with ${project.version}:" + dependency.getManagementKey());
                    }
                    else
                    {
                        getLog().info("   Setting version for dependency:" + dependency.getManagementKey()
                                + " with previous value of:" + dependency.getVersion());
                        addChange(changes, modelEntry.getKey(), this.newVersion, dependency.getLocation("version"));
                    }
                }
                else if (models.containsKey(key))
                {
                    getLog().debug("   Skipping dependency without version: " + dependency.getManagementKey());
                }
            }
        }
    }

    private String createKey(String groupId, String artifactId)
    {
        // Returns null when either coordinate is missing, which processDependencies treats as
        // unknown coordinates.
        if ((groupId == null) || (artifactId == null))
        {
            return null;
        }
        return groupId.trim() + ":" + artifactId.trim();
    }

    /**
     * Replaces project.artifactId and project.groupId (and their pom.* forms) with the resolved model's values. Won't
     * interpolate other values.
     * 
     * @param value
     *            string to interpolate
     * @param resolvedModel
     *            resolved model
     * @return null if the string contains variables that cannot be interpolated.
     */
    private String simpleInterpolate(String value, Model resolvedModel)
    {
        if (value == null)
        {
            return null;
        }

        // Only whole-value placeholders are recognised; a value like ${project.groupId}.extra
        // falls through and yields null.
        String trimmed = value.trim();
        if (trimmed.equals("${project.groupId}") || trimmed.equals("${pom.groupId}"))
        {
            return resolvedModel.getGroupId();
        }
        else if (trimmed.equals("${project.artifactId}") || trimmed.equals("${pom.artifactId}"))
        {
            return resolvedModel.getArtifactId();
        }
        else if (!trimmed.contains("${"))
        {
            // The untrimmed value is returned; createKey trims it afterwards.
            return value;
        }
        else
        {
            return null;
        }

    }

    private Map<String, ?> createOptions(InputSource inputSource)
    {
        HashMap<String, Object> options = new HashMap<String, Object>();
        // This is the option key DefaultModelReader reads its InputSource from.
        options.put("org.apache.maven.model.io.inputSource", inputSource);
        return options;
    }

    private void addChange(Map<String, List<Change>> changes, String modelId, String newVersion, InputLocation location)
            throws MojoExecutionException
    {
        List<Change> modelChanges = changes.get(modelId);
        if (modelChanges == null)
        {
            modelChanges = new ArrayList<Change>();
            changes.put(modelId, modelChanges);
        }
        // A negative line number means no location was recorded; the build fails with the model
        // key as the message before any file has been written.
        if (location.getLineNumber() < 0)
        {
            throw new MojoExecutionException(modelId);
        }
        // Several changes may share one model's list, and the list keeps them in the order they
        // were found.
        modelChanges.add(new Change(location.getLineNumber(), newVersion));
    }

    /**
     * Logs each model key followed by its pending line numbers and new values.
     */
    private void dumpChanges(Map<String, List<Change>> changes)
    {
        getLog().info("Changes to be performed on:");
        for (Map.Entry<String, List<Change>> entry : changes.entrySet())
        {
            getLog().info("Model:" + entry.getKey());
            for (Change change : entry.getValue())
            {
                getLog().info("   " + change.line + " " + change.newValue);
            }
        }
    }

    private void writeChanges(Map<String, List<Change>> changes, Map<String, Model> models)
            throws FileNotFoundException, IOException
    {
        for (Map.Entry<String, List<Change>> entry : changes.entrySet())
        {
            final String key = entry.getKey();
            final List<Change> modelChanges = entry.getValue();
            Model model = models.get(key);

            // The pom file is the one the raw model was read from in execute.
            File file = model.getPomFile();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            try
            {
                // The whole file is buffered in memory before it is opened for writing, because
                // opening the PrintWriter below truncates it.
                IOUtil.copy(in, content);
            }
            finally
            {
                in.close();
            }

            // Rewrite the pom line by line, replacing the version tag on each changed line
            BufferedReader pomReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content.toByteArray()),
                    "UTF-8"));
            PrintWriter writer = new PrintWriter(file, "UTF-8");
            try
            {
                String line;
                // Counting from 1 matches the 1-based line numbers stored by InputLocation.
                int count = 1;

                while ((line = pomReader.readLine()) != null)
                {
                    // Only the first change matching this line is applied; duplicates for one line
                    // carry the same value anyway.
                    for (Change change : modelChanges)
                    {
                        if (change.line == count)
                        {
                            // Every version element on the line is replaced, so
                            // <version>1.0</version> becomes <version>2.0</version>;
                            // quoteReplacement keeps any $ or \ in the new version literal, and a
                            // version element split across lines does not match.
                            line = line.replaceAll("<version>[^<]*</version>",
                                    Matcher.quoteReplacement("<version>" + change.newValue + "</version>"));
                            break;
                        }
                    }

                    // println ends each line with the platform line separator, whatever the file
                    // used before.
                    writer.println(line);
                    count++;
                }
            }
            finally
            {
                writer.close();
            }
        }
    }

    /**
     * A pending edit: the 1-based pom line and the version text to put into its version element.
     */
    private static class Change
    {
        private final String newValue;
        private final int line;

        public Change(int line, String value)
        {
            this.line = line;
            this.newValue = value;
        }
    }
}
