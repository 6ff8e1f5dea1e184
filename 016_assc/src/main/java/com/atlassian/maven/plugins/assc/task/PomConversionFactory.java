/*
 * Produces a single PomTask for the project's pom.xml, which SourceFinder locates by that file
 * name. The list is built fresh on each call to defineConversions. Exceptions raised while
 * locating the file or building the task pass straight to the caller.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.SourceFinder;

import java.io.FileNotFoundException;
import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.dom4j.DocumentException;

import static com.google.common.collect.Lists.newArrayList;

public class PomConversionFactory implements ConversionFactory {

    private final Log log;
    private final Project project;
    private final SourceFinder sourceFinder;

    public PomConversionFactory(Log log, Project project, SourceFinder sourceFinder) {
        this.log = log;
        this.project = project;
        this.sourceFinder = sourceFinder;
    }

    @Override
    public Iterable<Task> defineConversions() throws FileNotFoundException, DocumentException, MojoFailureException {

        List<Task> tasks = newArrayList();
        // The file name is fixed, so pom.xml is the only build file this factory converts.
        final FileAndDirectory fileAndDirectory = sourceFinder.getProjectFile("pom.xml", project);
        tasks.add(new PomTask(log, fileAndDirectory, project));

        return tasks;
    }

}
