/*
 * Builds the one task that creates the Spring scanner XML file. The SourceFinder resolves the
 * fixed relative path in the project, and that location goes into a single SpringScannerXmlTask.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.SourceFinder;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;

/**
 * Defines the conversion that creates the Spring scanner XML file.
 */
public class SpringScannerXmlConversionFactory implements ConversionFactory
{
    public static final String SPRING_XML_RELATIVE_FILE_PATH = "main/resources/META-INF/spring/scan.xml";

    private final Log log;
    private Project project;
    private final SourceFinder sourceFinder;

    public SpringScannerXmlConversionFactory(final Log log, final Project project, final SourceFinder sourceFinder)
    {
        this.log = log;
        this.project = project;
        this.sourceFinder = sourceFinder;
    }

    @Override
    public Iterable<Task> defineConversions() throws MojoFailureException
    {
        List<SpringScannerXmlTask> conversions = Lists.newArrayList();
        FileAndDirectory fileAndDirectory = sourceFinder.getProjectFile(SPRING_XML_RELATIVE_FILE_PATH, project);
        conversions.add(new SpringScannerXmlTask(log, fileAndDirectory, project));

        // Java generics do not treat List<SpringScannerXmlTask> as Iterable<Task>, so an identity
        // Function turns it into a lazy view of the same task typed as Task.
        return Iterables.transform(conversions, new Function<SpringScannerXmlTask, Task>()
        {
            @Nullable
            public Task apply(@Nullable final SpringScannerXmlTask springScannerXmlConversion)
            {
                return springScannerXmlConversion;
            }
        });
    }
}
