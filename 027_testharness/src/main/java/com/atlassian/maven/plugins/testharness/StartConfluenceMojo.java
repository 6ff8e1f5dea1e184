/*
 * Prepares a Confluence test instance for the Cargo-based service start. configureWebapp expands
 * the test-resources zip into the config directory and the Confluence war into the webapp
 * directory, then points confluence.cfg.xml at the config directory. When the service is a bundled
 * plugin and is not forced in as a web application component, installThisArtifact rebuilds the
 * bundled-plugins zip. It drops entries matching the removal regexes, appends the project artifact
 * and any resolved additional plugins, and swaps the rebuilt file in. In that case
 * removeConflictingJars skips the superclass removal. The system property confluence.home names
 * the same confluence-home directory that the cfg file lives in.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.resolver.AbstractArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolutionResult;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.artifact.InvalidDependencyVersionException;
import org.apache.tools.ant.taskdefs.Replace;
import org.codehaus.cargo.util.AntUtils;

/**
 * @goal testrefapp-confluence
 * @requiresDependencyResolution test
 */
public class StartConfluenceMojo extends AbstractStartCargoServiceMojo
{
    /**
     * The name of this mojo's service
     */
    private static final String SERVICE_NAME = "confluence";
    /**
     * Shared empty array; Confluence adds nothing to the container class path.
     */
    private static final String[] EXTRA_CLASS_PATH_ELEMENTS = new String[0];

    /**
     * The Confluence version to use.
     *
     * @parameter expression="2.7.3"
     */
    private String version = "2.7.3";

    /**
     * The version of the Confluence test resources to use
     *
     * @parameter expression="2.7.1"
     */
    private String testResourcesVersion = "2.7.1";
    /**
     * Location of the bundled-plugins zip inside the expanded war; a sibling with a .tmp suffix is
     * used while the zip is rebuilt.
     */
    private static final String CONFLUENCE_PLUGIN_BUNDLE_PATH = "WEB-INF/classes/com/atlassian/confluence/setup/atlassian-bundled-plugins.zip";

    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    protected void configureWebapp() throws MojoExecutionException
    {
        try
        {
            // Test resources go into the config directory and the war into the webapp directory;
            // updateConfluencePaths needs the cfg file from the first expansion.
            expandArtifact("com.atlassian.confluence.plugins", "confluence-plugin-test-resources", testResourcesVersion, "zip", getServiceConfigDirectory(), true);
            expandArtifact("com.atlassian.confluence", "confluence-webapp", version, "war", getServiceWebappDirectory(), false);
            updateConfluencePaths();
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error installing Confluence", e);
        }
    }

    private void updateConfluencePaths()
    {
        Replace replace = (Replace) new AntUtils().createAntTask("replace");
        replace.setFile(new File(getServiceConfigDirectory(), "confluence-home/confluence.cfg.xml"));
        replace.setToken("@project-dir@");
        replace.setValue(getServiceConfigDirectory().getPath());
        replace.execute();
    }

    /**
     * Does nothing unless the service asks to install the current project; the entry is named
     * after the artifact file only, so it sits at the root of the zip.
     */
    private void addProjectArtifactToPluginBundle(ZipOutputStream out) throws IOException
    {
        if (getService().isInstallCurrentProject())
        {
            File artifactFile = getProject().getArtifact().getFile();
            InputStream in = null;
            try
            {
                in = new BufferedInputStream(new FileInputStream(artifactFile));
                out.putNextEntry(new ZipEntry(artifactFile.getName()));
                IOUtils.copy(in, out);
                out.closeEntry();
            }
            finally
            {
                IOUtils.closeQuietly(in);
            }
        }
    }

    private void addAdditionalArtifactsToPluginBundle(ZipOutputStream out) throws IOException, InvalidDependencyVersionException, AbstractArtifactResolutionException
    {
        // A null list means there are no extra plugins to add.
        List dependencies = getService().getAdditionalPluginsToInstall();
        if (dependencies == null)
        {
            return;
        }

        // Each artifact in the resolution result is written as a root entry named after its file,
        // in the result's iteration order.
        ArtifactResolutionResult result = resolveDependencies(dependencies);

        // One stream variable is reused across iterations; the finally block closes each file
        // before the next is opened.
        InputStream in = null;
        for (Iterator iterator = result.getArtifacts().iterator(); iterator.hasNext();)
        {
            Artifact artifact = (Artifact) iterator.next();

            File artifactFile = artifact.getFile();
            try
            {
                in = new BufferedInputStream(new FileInputStream(artifactFile));
                getLog().info("Adding plugin to bundle: '" + artifactFile.getName() + "'");
                out.putNextEntry(new ZipEntry(artifactFile.getName()));
                IOUtils.copy(in, out);
                out.closeEntry();
            }
            finally
            {
                IOUtils.closeQuietly(in);
            }
        }
    }

    /**
     * Removes all entries in the plugin bundle that match one of the regexes
     * of jar files to remove, and optionally adds the project artifact and
     * additional plugins to the bundle.
     *
     * @param installProjectArtifactAsBundledPlugin whether to add the project artifact and additional plugins
     *
     * @throws IOException
     */
    private void removeEntriesInPluginBundleAndInstallProjectArtifactAsBundledPlugin(boolean installProjectArtifactAsBundledPlugin) throws IOException, InvalidDependencyVersionException, AbstractArtifactResolutionException
    {
        // Regexes are matched against the full entry name, so a pattern must cover any directory
        // prefix in that name.
        Set removeRegexes = getRegexesOfJarFilesToRemove();

        File pluginBundle = new File(getServiceWebappDirectory(), CONFLUENCE_PLUGIN_BUNDLE_PATH);
        File updatedPluginBundle = new File(getServiceWebappDirectory(), CONFLUENCE_PLUGIN_BUNDLE_PATH + ".tmp");
        ZipInputStream in = null;
        ZipOutputStream out = null;
        try
        {
            in = new ZipInputStream(new FileInputStream(pluginBundle));
            out = new ZipOutputStream(new FileOutputStream(updatedPluginBundle));

            ZipEntry entry;
            // Directory entries are dropped. Each file entry is copied only when its name matches
            // none of the regexes; String.matches needs the whole name to match, so "foo.*\.jar"
            // removes "foo-1.0.jar" but keeps "lib/foo-1.0.jar".
            while (null != (entry = in.getNextEntry()))
            {
                if (entry.isDirectory())
                {
                    continue;
                }
                boolean matchAnyRegex = false;
                for (Iterator i = removeRegexes.iterator(); i.hasNext();)
                {
                    if (entry.getName().matches((String) i.next()))
                    {
                        matchAnyRegex = true;
                        break;
                    }
                }
                if (!matchAnyRegex)
                {
                    // A fresh ZipEntry carries only the name, so the original entry's time and
                    // other metadata are not copied; IOUtils.copy reads the input only to the end
                    // of the current entry.
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    IOUtils.copy(in, out);
                    out.closeEntry();
                }
            }

            // Additions come after the kept entries; if an added file name equals a kept entry
            // name, ZipOutputStream throws a duplicate-entry ZipException and the original bundle
            // is left untouched.
            if (installProjectArtifactAsBundledPlugin)
            {
                addProjectArtifactToPluginBundle(out);
                addAdditionalArtifactsToPluginBundle(out);
            }

            // finish writes the zip's central directory before the streams are closed in the
            // finally block.
            out.finish();
        }
        finally
        {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }
        // Reached only when the rebuild finished without an exception; otherwise the original
        // bundle stays and the .tmp file remains.
        FileUtils.copyFile(updatedPluginBundle, pluginBundle);
        updatedPluginBundle.delete();
    }

    /**
     * For bundled plugins, conflicting jars are filtered out of the plugin bundle by regex inside
     * installThisArtifact instead of by the superclass.
     */
    protected void removeConflictingJars() throws MojoExecutionException
    {
        if (!isBundledPlugin(getService()))
        {
            super.removeConflictingJars();
        }
    }

    /**
     * The two branches are exclusive, because isBundledPlugin requires the force flag to be off. A
     * forced service gets only the superclass install, and a bundled one only the bundle rewrite.
     * A service that is neither has nothing installed here.
     */
    protected void installThisArtifact() throws MojoExecutionException
    {
        try
        {
            Service service = getService();
            if (isBundledPlugin(service))
            {
                removeEntriesInPluginBundleAndInstallProjectArtifactAsBundledPlugin(true);
            }
            if (service.isForceInstallAsWebApplicationComponent())
            {
                super.installThisArtifact();
            }
        }
        catch (IOException ioe)
        {
            // The three checked failure types are each wrapped with the same message.
            throw new MojoExecutionException("Unable add project artifact to plugin bundle.", ioe);
        }
        catch (AbstractArtifactResolutionException e)
        {
            throw new MojoExecutionException("Unable add project artifact to plugin bundle.", e);
        }
        catch (InvalidDependencyVersionException e)
        {
            throw new MojoExecutionException("Unable add project artifact to plugin bundle.", e);
        }
    }

    /**
     * The force flag overrides the bundled-plugin setting: true only when not forced and the
     * service is marked as a bundled plugin.
     */
    private boolean isBundledPlugin(Service service)
    {
        return !service.isForceInstallAsWebApplicationComponent() && service.isBundledPlugin();
    }

    protected Map getSystemProperties()
    {
        Map props = new HashMap();
        // For a config directory /work/conf this yields /work/conf/confluence-home, the directory
        // holding the cfg file edited by updateConfluencePaths.
        props.put("confluence.home", new StringBuffer().append(getServiceConfigDirectory())
            .append("/confluence-home").toString());

        return props;
    }

    protected String[] getExtraClassPathElements()
    {
        return EXTRA_CLASS_PATH_ELEMENTS;
    }
}
