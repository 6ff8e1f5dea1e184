/*
 * Runs the release plugin's rollback goal with an empty configuration in the current project and
 * session. It requires a sandbox key first, even though the key is not passed to the rollback
 * goal.
 */
package com.atlassian.maven.plugins.sandbox;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.twdata.maven.mojoexecutor.MojoExecutor;

/**
 * Rolls back a release that failed, through the release plugin.
 *
 * @goal rollback
 */
public class RollbackMojo extends AbstractSandboxMojo {

    public void execute() throws MojoExecutionException, MojoFailureException {
        checkSandboxKeySpecified();
        MojoExecutor.executeMojo(RELEASE_PLUGIN, MojoExecutor.goal("rollback"),
                MojoExecutor.configuration(),
                MojoExecutor.executionEnvironment(getProject(), getSession(), getBuildPluginManager()));
    }
}
