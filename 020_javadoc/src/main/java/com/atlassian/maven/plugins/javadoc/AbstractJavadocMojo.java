package com.atlassian.maven.plugins.javadoc;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.project.MavenProject;

/**
 * Common parameters for the Javadoc mojos.
 */
public abstract class AbstractJavadocMojo extends AbstractMojo
{
    /**
     * @parameter default-value="${project}"
     * @required
     * @readonly
     */
    protected MavenProject project;

    /**
     * @parameter default-value="${session}"
     * @required
     * @readonly
     */
    protected MavenSession session;

    /**
     * @component
     */
    protected BuildPluginManager pluginManager;

    /**
     * The directory for the generated doc.
     *
     * @parameter expression="${project.build.directory}/apidocs"
     * @required
     */
    protected String outputDirectory;


    /**
     * @parameter expression="${skip}"
     */
    protected boolean skip;
}
