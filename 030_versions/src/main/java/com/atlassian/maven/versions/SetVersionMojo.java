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
 * Declared an aggregator so it runs once for the whole reactor. That lets it see every module's
 * coordinates and rewrite references between modules.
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
        // Sorted by "groupId:artifactId" key, so modules are processed and logged in a stable
        // order.
        Map<String, Model> models = new TreeMap<String, Model>();
        // The effective model from the build, used to resolve ${project.groupId} and similar
        // values. The raw model keeps them as literal text.
        Map<String, Model> resolvedmodels = new HashMap<String, Model>();
        DefaultModelReader reader = new DefaultModelReader();

        for (MavenProject mp : reactorProjects)
        {
            InputSource is = new InputSource();
            is.setLocation(mp.getFile().getAbsolutePath());
            try
            {
                // Passing an input source makes the reader record input locations. addChange needs
                // those line numbers to know which pom lines to rewrite.
                final Model mdl = reader.read(mp.getFile(), createOptions(is));

                // Built from the project's resolved coordinates, because a raw pom may inherit its
                // groupId from its parent.
                final String key = createKey(mp.getGroupId(), mp.getArtifactId());
                models.put(key, mdl);
                resolvedmodels.put(key, mp.getModel());
            }
            catch (IOException ex)
            {
                throw new MojoExecutionException("Failed to load pom file at " + mp.getFile(), ex);
            }
        }

        Map<String, List<Change>> changes = new TreeMap<String, List<Change>>();
        for (Map.Entry<String, Model> mdlEntry : models.entrySet())
        {
            final Model model = mdlEntry.getValue();
            final Model resolvedModel = resolvedmodels.get(mdlEntry.getKey());

            getLog().info("Processing " + mdlEntry.getKey());
            if (model.getVersion() != null)
            {
                if (model.getVersion().contains("${"))
                {
                }
                getLog().info("   Setting version for project");
                addChange(changes, mdlEntry.getKey(), this.newVersion, model.getLocation("version"));
            }

            final Parent parent = model.getParent();
            if (parent != null)
            {
                final String key = createKey(parent.getGroupId(), parent.getArtifactId());
                // The parent version is rewritten only when the parent is itself a reactor module.
                if (models.containsKey(key))
                {
                    getLog().info("   Setting version for parent reference:" + key);
                    addChange(changes, mdlEntry.getKey(), this.newVersion, parent.getLocation("version"));
                }
            }

            processDependencies(model.getDependencies(), resolvedModel, models, changes, mdlEntry);

            final DependencyManagement dm = model.getDependencyManagement();
            if (dm != null)
            {
                processDependencies(dm.getDependencies(), resolvedModel, models, changes, mdlEntry);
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
            Map<String, List<Change>> changes, Map.Entry<String, Model> mdlEntry) throws MojoExecutionException
    {
        if (deps != null)
        {
            for (Dependency d : deps)
            {
                final String key = createKey(simpleInterpolate(d.getGroupId(), resolvedModel),
                        simpleInterpolate(d.getArtifactId(), resolvedModel));

                // A null key means a coordinate is missing or holds an expression
                // simpleInterpolate cannot resolve.
                if (key == null)
                {
                    getLog().warn("   Skipped dependency with id:" + d.getGroupId() + ":" + d.getArtifactId()
                            + ", could to determine if coordinates match reactor projects.");
                    continue;
                }

                if ((d.getVersion() != null) && models.containsKey(key))
                {
                    // These already follow the project's own version, which is rewritten
                    // separately.
                    if ("${project.version}".equals(d.getVersion()) || "${pom.version}".equals(d.getVersion()))
                    {
                        getLog().debug("   Skipping dependency with ${project.version}:" + d.getManagementKey());
                    }
                    else
                    {
                        getLog().info("   Setting version for dependency:" + d.getManagementKey()
                                + " with previous value of:" + d.getVersion());
                        addChange(changes, mdlEntry.getKey(), this.newVersion, d.getLocation("version"));
                    }
                }
                else if (models.containsKey(key))
                {
                    getLog().debug("   Skipping dependency without version: " + d.getManagementKey());
                }
            }
        }
    }

    /**
     * Returns null if either part is null. Each part is trimmed, so " g " and "a " give "g:a".
     */
    private String createKey(String gr, String art)
    {
        if ((gr == null) || (art == null))
        {
            return null;
        }
        String key = gr.trim() + ":" + art.trim();
        return key;
    }

    /**
     * Replaces project.artifactId and project.groupId (and their pom.* forms) with the resolved model's values. Won't
     * interpolate other values.
     * 
     * @param s
     *            string to interpolate
     * @param resModel
     *            resolved model
     * @return null if the string contains variables that cannot be interpolated.
     */
    private String simpleInterpolate(String s, Model resModel)
    {
        if (s == null)
        {
            return null;
        }

        // The trimmed text is used only for the comparisons. A value without an expression is
        // returned as given, and createKey trims it later.
        String trimmerS = s.trim();
        if (trimmerS.equals("${project.groupId}") || trimmerS.equals("${pom.groupId}"))
        {
            return resModel.getGroupId();
        }
        else if (trimmerS.equals("${project.artifactId}") || trimmerS.equals("${pom.artifactId}"))
        {
            return resModel.getArtifactId();
        }
        else if (!trimmerS.contains("${"))
        {
            return s;
        }
        else
        {
            return null;
        }

    }

    private Map<String, ?> createOptions(InputSource is)
    {
        HashMap<String, Object> toRet = new HashMap<String, Object>();
        toRet.put("org.apache.maven.model.io.inputSource", is);
        return toRet;
    }

    private void addChange(Map<String, List<Change>> changes, String modelId, String newVersion, InputLocation location)
            throws MojoExecutionException
    {
        List<Change> lst = changes.get(modelId);
        if (lst == null)
        {
            lst = new ArrayList<Change>();
            changes.put(modelId, lst);
        }
        // A negative line number means no location was recorded for the element. Without one there
        // is no line to rewrite, so the run fails, with the module key as the message.
        if (location.getLineNumber() < 0)
        {
            throw new MojoExecutionException(modelId);
        }
        // Only the line number is kept. The whole <version> element must sit on that one line to
        // be replaced.
        lst.add(new Change(location.getLineNumber(), newVersion));
    }

    private void dumpChanges(Map<String, List<Change>> changes)
    {
        getLog().info("Changes to be performed on:");
        for (Map.Entry<String, List<Change>> ent : changes.entrySet())
        {
            getLog().info("Model:" + ent.getKey());
            for (Change ch : ent.getValue())
            {
                getLog().info("   " + ch.line + " " + ch.newValue);
            }
        }
    }

    private void writeChanges(Map<String, List<Change>> changes, Map<String, Model> models)
            throws FileNotFoundException, IOException
    {
        for (Map.Entry<String, List<Change>> ent : changes.entrySet())
        {
            final String key = ent.getKey();
            final List<Change> chngs = ent.getValue();
            // Every key in changes comes from models, so the lookup finds a model.
            Model model = models.get(key);

            File file = model.getPomFile();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole file is buffered first because opening the PrintWriter below truncates it.
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            try
            {
                IOUtil.copy(in, baos);
            }
            finally
            {
                in.close();
            }

            // Rewrite the pom line by line, replacing the version tag on each changed line
            BufferedReader isr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray()),
                    "UTF-8"));
            // Reading and writing both use UTF-8, so bytes outside the changed lines are written
            // back unchanged.
            PrintWriter pw = new PrintWriter(file, "UTF-8");
            try
            {
                String line;
                // Numbering starts at 1 to match the line numbers in InputLocation.
                int count = 1;

                while ((line = isr.readLine()) != null)
                {
                    for (Change ch : chngs)
                    {
                        // The first change for a line wins, and later duplicates for the same line
                        // are ignored.
                        if (ch.line == count)
                        {
                            // A matching line without a <version>...</version> pair is written
                            // back unchanged.
                            line = line.replaceAll("<version>[^<]*</version>",
                                    Matcher.quoteReplacement("<version>" + ch.newValue + "</version>"));
                            break;
                        }
                    }

                    pw.println(line);
                    count++;
                }
            }
            finally
            {
                pw.close();
            }
        }
    }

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
