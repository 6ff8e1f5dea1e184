package com.atlassian.maven.plugins.javadoc;

import static org.twdata.maven.mojoexecutor.MojoExecutor.*;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Uploads the generated Javadocs with the maven-upload-plugin.
 *
 * @goal deploy
 * @aggregator true
 */
public class JavadocDeploy extends AbstractJavadocMojo
{
    /**
     * Server's id in settings.xml to look for credentials
     *
     * @parameter expression="${javadoc.deploy.serverId}"
     * @required
     */
    private String serverId;

    /**
     * Repository URL where to deploy javadoc to
     *
     * @parameter expression="${javadoc.deploy.uploadUrl}"
     * @required
     */
    private String uploadUrl;

    /**
     * Path to deploy javadoc to. It will be merged with the repository URL
     *
     * @parameter expression="${javadoc.deploy.destination}"
     */
    private String destination;

    public void execute() throws MojoExecutionException, MojoFailureException
    {
        if (skip)
        {
            getLog().debug("Execution skipped");
            return;
        }

        // As an aggregator, the upload runs once at the execution root; every other module returns
        // quietly.
        if (!project.isExecutionRoot())
        {
            getLog().debug("This Mojo supports aggregator mode only");
            return;
        }

        // The upload reads from the apidocs subdirectory under outputDirectory, so that same
        // directory must exist. If it is absent, the goal logs and returns instead of failing the
        // build.
        if (!new File(outputDirectory, "/apidocs/").exists())
        {
            getLog().info("No Javadocs were generated. Skipping upload execution.");
            return;
        }

        // The version is pinned here. The glob sends the apidocs directory's contents, not the
        // directory itself, and destination, being optional, is passed through unchanged.
        executeMojo(
                plugin(
                        groupId("com.atlassian.maven.plugins"),
                        artifactId("maven-upload-plugin"),
                        version("1.1")
                ),
                goal("upload"),
                configuration(
                        element(name("resourceSrc"), outputDirectory + "/apidocs/*"),
                        element(name("serverId"), serverId),
                        element(name("url"), uploadUrl),
                        element(name("resourceDest"), destination)
                ),
                executionEnvironment(
                        project,
                        session,
                        pluginManager
                )
        );
    }
}
