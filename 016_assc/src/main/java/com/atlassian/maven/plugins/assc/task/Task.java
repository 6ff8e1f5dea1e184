package com.atlassian.maven.plugins.assc.task;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Performs a conversion task
 */
public interface Task
{
    /**
     * Implementations report any failure as a MojoExecutionException.
     */
    void apply() throws MojoExecutionException;
}
