package com.atlassian.maven.plugins.licenses;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;

/**
 * Visitor for having onInit, visit and onComplete
 */
public interface ProjectVisitor
{
    /**
     * Called once with the number of dependencies, before the first visit.
     */
    void onInit(int dependencyCount);

    void visit(MavenProject project) throws MojoExecutionException;

    /**
     * Called only after every visit has succeeded. It is not called if a visit throws.
     */
    void onComplete();
}
