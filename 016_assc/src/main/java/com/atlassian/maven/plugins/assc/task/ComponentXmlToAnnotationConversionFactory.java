/*
 * Creates one ComponentToAnnotationTask for each component in the project, pairing it with the
 * Java source file that SourceFinder locates for it. Tasks are built eagerly, in the order of
 * project.getComponents(), and returned as a list; a project without components yields an empty
 * list.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.SourceFinder;
import com.atlassian.maven.plugins.assc.xml.Component;

import java.util.List;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;

import static com.google.common.collect.Lists.newArrayList;

public class ComponentXmlToAnnotationConversionFactory implements ConversionFactory {

    private Log log;
    private final Project project;
    private final SourceFinder sourceFinder;

    public ComponentXmlToAnnotationConversionFactory(Log log, Project project, SourceFinder sourceFinder) {
        this.log = log;
        this.project = project;
        this.sourceFinder = sourceFinder;
    }

    @Override
    public Iterable<Task> defineConversions() throws MojoFailureException {

        List<Task> tasks = newArrayList();

        for (Component component : project.getComponents()) {
            // The lookup runs for every component before any task does; if the located file cannot
            // be read, the task itself records the component as a classpath component.
            final FileAndDirectory fileAndDirectory = sourceFinder.getJavaSourceFile(component, project);
            tasks.add(new ComponentToAnnotationTask(log, project, component, fileAndDirectory));
        }

        return tasks;
    }

}
