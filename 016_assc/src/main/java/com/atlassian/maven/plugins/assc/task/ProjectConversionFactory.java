/*
 * Produces the single conversion for the project's pom: it asks the SourceFinder for pom.xml
 * within the project and wraps the result in one ProjectTask that shares the same log and project.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.SourceFinder;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.dom4j.DocumentException;

/**
 * Defines the conversion to be done on the project's pom file.
 */
public class ProjectConversionFactory implements ConversionFactory
{
    private final Log log;
    private final Project project;
    private final SourceFinder sourceFinder;

    public ProjectConversionFactory(Log log, Project project, SourceFinder sourceFinder)
    {
        this.log = log;
        this.project = project;
        this.sourceFinder = sourceFinder;
    }

    @Override
    public Iterable<Task> defineConversions() throws FileNotFoundException, DocumentException, MojoFailureException
    {
        List<Task> tasks = Lists.newArrayList();
        // Whatever getProjectFile throws when the file cannot be located passes straight out of
        // defineConversions.
        FileAndDirectory fileAndDirectory = sourceFinder.getProjectFile("pom.xml", project);
        tasks.add(new ProjectTask(log, fileAndDirectory, project));
        return tasks;
    }
}
