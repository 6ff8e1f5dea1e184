/*
 * Runs FishEye/Crucible as a test service without Cargo, by launching its own boot jar in a forked
 * JVM. configureWebapp expands the Crucible distribution into the webapp directory and, only when
 * that expansion reports true, writes config.xml from a bundled template filled with the SVN root
 * URL and the container's control and HTTP ports. installDependencies fills the lib directory from
 * a bundled dependency list and the application's dependencies. It creates the test SVN repository
 * from an archive when the repository directory is missing and copies the project artifact into
 * lib, which is why installThisArtifact does nothing. startContainer launches the boot jar on a
 * background thread and returns at once.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.ant.taskdefs.Java;
import org.codehaus.cargo.container.internal.AntContainerExecutorThread;
import org.codehaus.cargo.util.AntUtils;

/**
 * @goal testrefapp-fisheye
 * @requiresDependencyResolution test
 */
public class StartFisheyeMojo extends AbstractStartServiceMojo
{
    /**
     * The name of this mojo's service
     */
    private static final String SERVICE_NAME = "fisheye";

    /**
     * The test FishEye SVN repository to use.
     *
     * @parameter expression="${project.build.directory}/svnroot"
     */
    private File svnUrl;

    /**
     * A zip resource file to install to the {@link #svnUrl} directory.
     *
     * @parameter
     */
    private File svnRepoArchive;

    /**
     * The Fisheye/Crucible version to use.
     *
     * @parameter expression="1.2.0"
     */
    private String version = "1.2.0";

    /**
     * The name returned here is the one the superclass uses for this service.
     */
    protected String getServiceName()
    {
        return SERVICE_NAME;
    }

    protected void configureWebapp() throws MojoExecutionException
    {
        // When the expansion reports false, any existing config.xml is left as it is.
        if (installCrucibleDistribution())
        {
            writeDefaultConfigFile();
        }
    }

    /**
     * Overridden so that the superclass removal step does nothing for this service.
     */
    protected void removeConflictingJars() throws MojoExecutionException
    {
        // no-op - nothing to remove for FishEye
    }

    protected void installDependencies() throws MojoExecutionException
    {
        // All three copy steps below write into this same lib directory.
        File libDir = new File(getServiceWebappDirectory(), "lib");

        try
        {
            // The dependency list is loaded from a resource next to this class; any failure while
            // reading or copying it is wrapped with a lib-directory message.
            copyDependenciesTo(loadDependencyList(this.getClass().getResourceAsStream("fisheye-dependencies.xml")), libDir);
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error loading dependencies into fisheye/lib directory.", e);
        }

        try
        {
            // also install whatever the application wants in here
            copyDependenciesTo(getApplicationDependencies(), libDir);
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error installing application dependencies to " + libDir, e);
        }


        // svnroot
        if (!svnUrl.exists())
        {
            // Without a configured archive, the bundled svnroot.zip is copied to a temporary file
            // and that file is stored in svnRepoArchive for the unzip.
            if (svnRepoArchive == null)
            {
                try
                {
                    File tempFile = File.createTempFile("resource", "zip");
                    try (InputStream in = this.getClass().getResourceAsStream("svnroot.zip");
                         OutputStream out = new FileOutputStream(tempFile))
                    {
                        IOUtils.copy(in, out);
                    }
                    svnRepoArchive = tempFile;
                }
                catch (IOException e)
                {
                    throw new MojoExecutionException("Error getting svn archive resource.", e);
                }
            }
            // Runs only when the repository directory is missing, so an existing repository is
            // never overwritten by the archive.
            unzipResource(svnRepoArchive, svnUrl);
        }

        // just copy the artifact; we're probably installing a plugin
        if (getService().getInstallThisArtifact())
        {
            // Ant copy places the project's built artifact file directly into lib.
            Copy copy = (Copy) new AntUtils().createAntTask("copy");
            copy.setFile(getProject().getArtifact().getFile());
            copy.setTodir(new File(getServiceWebappDirectory(), "lib"));
            copy.execute();
        }
    }

    /**
     * Intentionally empty: the artifact copy already happens at the end of installDependencies.
     */
    protected void installThisArtifact()
            throws MojoExecutionException
    {
        // no-op - done in installDependencies();
    }

    /**
     * Runs the equivalent of java -jar fisheyeboot.jar run --debug in a forked JVM with output
     * sent to the container log. JVM arguments are passed only when non-null and non-empty.
     */
    protected void startContainer() throws MojoExecutionException
    {
        try
        {
            Java antJava = (Java) new AntUtils().createAntTask("java");
            antJava.setJar(new File(getServiceWebappDirectory(), "fisheyeboot.jar"));
            antJava.createArg().setValue("run");
            antJava.createArg().setValue("--debug");

            if (getContainer().getJvmArgs() != null && getContainer().getJvmArgs().length() > 0)
            {
                antJava.setJvmargs(getContainer().getJvmArgs());
            }

            antJava.setFork(true);
            antJava.setOutput(getContainerOutputLog());

            // The task runs on its own thread, so this method returns and logs "Started" as soon
            // as the launch begins, without waiting for FishEye to accept requests.
            new AntContainerExecutorThread(antJava).start();

            getLog().info("Started Fisheye.");
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error starting fisheye.", e);
        }
    }

    /**
     * Expands the Crucible zip distribution into the service webapp directory.
     *
     * @throws MojoExecutionException
     */
    private boolean installCrucibleDistribution() throws MojoExecutionException
    {
        try
        {
            // The return value of expandArtifact is passed straight back to configureWebapp, which
            // uses it to decide whether config.xml is written.
            return expandArtifact("com.atlassian.crucible.test", "crucible-dist", version, "zip", getServiceWebappDirectory(), true);
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error installing the FishEye/Crucible distribution", e);
        }
    }

    /**
     * Writes config.xml directly into the {@link #getServiceWebappDirectory} directory.
     *
     * @throws MojoExecutionException
     */
    private void writeDefaultConfigFile() throws MojoExecutionException
    {
        try
        {
            File configFile = new File(getServiceWebappDirectory(), "config.xml");
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            try (InputStream in = this.getClass().getResourceAsStream("fisheye-config.xml"))
            {
                IOUtils.copy(in, outStream);
            }
            // The template bytes are decoded with the platform default charset, and the result is
            // written back with the same default.
            String fileContents = outStream.toString();

            fileContents = fileContents.replaceAll("%TEST-SVN-ROOT%", Matcher.quoteReplacement("file://" + svnUrl.getPath() + "/svnroot"));
            // The ports are plain decimal digits, so they can be used as replacement text without
            // quoting.
            fileContents = fileContents.replaceAll("%TEST-CONTROL-BIND%", Integer.toString(getContainer().getControlPort()));
            fileContents = fileContents.replaceAll("%TEST-HTTP-BIND%", Integer.toString(getContainer().getHttpPort()));

            try (OutputStream out = new FileOutputStream(configFile))
            {
                IOUtils.copy(new StringReader(fileContents), out);
            }
        }
        catch (IOException e)
        {
            throw new MojoExecutionException("Error writing the config.xml file for Fisheye", e);
        }
    }

    /**
     * Ant unzip extracts the archive into the destination directory.
     */
    private void unzipResource(File resource, File destinationDirectory)
    {
        Expand unzip = (Expand) new AntUtils().createAntTask("unzip");
        unzip.setSrc(resource);
        unzip.setDest(destinationDirectory);
        unzip.execute();
    }
}
