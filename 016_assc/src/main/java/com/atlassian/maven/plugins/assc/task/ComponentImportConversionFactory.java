/*
 * Builds one ComponentImportToAnnotationTask per distinct application named on the project's
 * component imports. Each task gets the imports whose application equals that name, plus the file
 * main/java/<package path>/<application>ComponentImports.java found through the SourceFinder. For
 * example, imports for jira, jira and confluence give two tasks, writing jiraComponentImports.java
 * and confluenceComponentImports.java. Task order follows HashSet iteration, so it is not fixed.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.SourceFinder;
import com.atlassian.maven.plugins.assc.xml.ComponentImport;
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

public class ComponentImportConversionFactory implements ConversionFactory
{
    public static final String COMPONENT_IMPORT_RELATIVE_FILE_PATH = "ComponentImports.java";
    private final Project project;

    private final SourceFinder sourceFinder;
    private Log log;


    public ComponentImportConversionFactory(Log log, Project project, SourceFinder sourceFinder)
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
        Iterable<String> allApplicationTypes = Iterables.transform(project.getComponentImports(), new Function<ComponentImport, String>()
        {
            @Nullable
            @Override
            public String apply(@Nullable ComponentImport componentImport)
            {
                // A null import maps to a null application, which the HashSet keeps as an entry of
                // its own.
                return componentImport != null ? componentImport.getApplication() : null;
            }
        });

        Set<String> distinctApplicationTypes = new HashSet<String>(Lists.newArrayList(allApplicationTypes));

        // create a new component conversion file and task for each application type
        for (final String applicationType : distinctApplicationTypes)
        {
            // filter component imports for each application type (note: this does not consider "all" components)
            Iterable<ComponentImport> applicationComponentImports = Iterables.filter(project.getComponentImports(), new Predicate<ComponentImport>()
            {
                @Override
                public boolean apply(@Nullable ComponentImport componentImport)
                {
                    return applicationType.equals(componentImport.getApplication());
                }
            });

            // The application name is joined to the file name with no separator, so package
            // com.example and application jira give
            // main/java/com/example/jiraComponentImports.java.
            FileAndDirectory fileAndDirectory = sourceFinder.getProjectFile(String.format("main/java/%s/%s%s",
                    project.getPackageName().replace('.', '/'),
                    applicationType,
                    COMPONENT_IMPORT_RELATIVE_FILE_PATH), project);
            tasks.add(new ComponentImportToAnnotationTask(log, project, applicationType, applicationComponentImports, fileAndDirectory));
        }
        return tasks;
    }


}
