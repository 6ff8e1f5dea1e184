/*
 * Shared base for the conversion goals. Maven injects the current project and three optional
 * settings: annotation scheme, stage list and package name. Subclasses read them through the
 * getters. Its own execute only logs the working directory, the project's source roots and the
 * parameter values; a subclass gets that logging only if it calls super.execute().
 */
package com.atlassian.maven.plugins.assc.mojo;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

public abstract class AbstractConversionMojo extends AbstractMojo {

    @Parameter(defaultValue="${project}")
    private MavenProject mavenProject;

    /**
     * Set with convert.annotationScheme and defaulting to javax.inject. The goals shown pass it
     * through AnnotationSchemeUtils.parse.
     */
    @Parameter(defaultValue="javax.inject",
            property="convert.annotationScheme",
            required=false)
    private String annotationScheme;

    /**
     * Has no default, so it is null when unset. PrepareMojo treats a blank value as running every
     * default stage and otherwise matches stage names as substrings of this text.
     */
    @Parameter(property="convert.stages",
            required=false)
    private String stages;

    /**
     * Passed as the last DefaultProject constructor argument.
     */
    @Parameter(defaultValue="com.atlassian.plugins",
            property="convert.packageName",
            required=false)
    private String packageName;

    /**
     * The Maven project.
     */
    public MavenProject getMavenProject() {
        return mavenProject;
    }

    public String getAnnotationScheme()
    {
        return annotationScheme;
    }

    public void execute() throws MojoExecutionException, MojoFailureException
    {
        getLog().info(System.getProperty("user.dir"));
        getLog().info(String.format("mavenProject [%s]", mavenProject));
        getLog().info(String.format("mavenProject basedir [%s]", mavenProject.getBasedir()));
        getLog().info(String.format("mavenProject compileSourceRoots [%s]", mavenProject.getCompileSourceRoots()));
        getLog().info(String.format("mavenProject testCompileSourceRoots [%s]", mavenProject.getTestCompileSourceRoots()));

        getLog().info(String.format("annotation scheme parameter [%s]", annotationScheme));
        getLog().info(String.format("package name parameter [%s]", packageName));
        getLog().info(String.format("stages parameter [%s]", stages));

    }

    public String getPackageName() {
        return packageName;
    }

    public String getStages() {
        return stages;
    }
}
