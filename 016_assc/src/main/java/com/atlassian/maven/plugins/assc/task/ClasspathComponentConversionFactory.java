/*
 * Turns the project's classpath components into conversion tasks. It groups the components by an
 * application type, resolves one target source file per group through the SourceFinder, and hands
 * both to a ClasspathComponentToAnnotationTask. Every component maps to the empty string as its
 * type, so the set holds one entry when the project has components and none when it has none. At
 * most one task is therefore built, for main/java/<package path>/ClasspathComponents.java.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.SourceFinder;
import com.atlassian.maven.plugins.assc.xml.Component;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;

public class ClasspathComponentConversionFactory implements ConversionFactory
{
    /**
     * Suffix placed after the application type to form the file name; with an empty type the file
     * name is exactly this value.
     */
    public static final String CLASSPATH_COMPONENT_RELATIVE_FILE_PATH = "ClasspathComponents.java";
    private final Project project;

    private final SourceFinder sourceFinder;
    private Log log;

    public ClasspathComponentConversionFactory(Log log, Project project, SourceFinder sourceFinder)
    {
        this.log = log;
        this.project = project;
        this.sourceFinder = sourceFinder;
    }

    @Override
    public Iterable<Task> defineConversions() throws MojoFailureException
    {
        List<Task> tasks = Lists.newArrayList();

        // get unique application types
        Iterable<String> allApplicationTypes = Iterables.transform(project.getClasspathComponents(), new Function<Component, String>()
        {
            @Nullable
            @Override
            public String apply(@Nullable Component component)
            {
                return "";
            }
        });

        // The HashSet collapses duplicates: three components give three empty strings, one set
        // entry and so one task.
        Set<String> distinctApplicationTypes = new HashSet<String>(Lists.newArrayList(allApplicationTypes));

        // create a new component conversion file and task for each application type
        for (final String applicationType : distinctApplicationTypes)
        {
            // all classpath components are used for every application type
            Iterable<Component> applicationClasspathComponents = Iterables.filter(project.getClasspathComponents(), new Predicate<Component>()
            {
                @Override
                public boolean apply(@Nullable Component component)
                {
                    return true;
                }
            });

            // Package dots become slashes, so package com.example.plugin gives
            // main/java/com/example/plugin/ClasspathComponents.java.
            FileAndDirectory fileAndDirectory = sourceFinder.getProjectFile(String.format("main/java/%s/%s%s", project.getPackageName().replace('.', '/'),
                    applicationType, CLASSPATH_COMPONENT_RELATIVE_FILE_PATH), project);
            tasks.add(new ClasspathComponentToAnnotationTask(log, project, applicationType, applicationClasspathComponents, fileAndDirectory));
        }

        return tasks;
    }


}
