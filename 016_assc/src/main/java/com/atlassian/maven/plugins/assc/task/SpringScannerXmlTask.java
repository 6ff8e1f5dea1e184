/*
 * Creates the Spring scanner XML file by rendering the scan.vm template, and does nothing when the
 * file is already there.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.TemplatedSourceFileCreator;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;

/**
 * Creates the Spring scanner XML file from a template unless it already exists.
 */
public class SpringScannerXmlTask extends AbstractTask
{
    public static final String SPRING_XML_FILE_TEMPLATE = "scan.vm";
    private Project project;

    public SpringScannerXmlTask(final Log log, final FileAndDirectory fileAndDirectory, final Project project)
    {
        super(log, fileAndDirectory);
        this.project = project;
    }

    @Override
    public void apply() throws MojoExecutionException
    {
        // Checks the source file but writes the target file, so an existing scan.xml is never
        // overwritten or regenerated.
        if (getSourceFile().exists())
        {
            return;
        }
        createSpringScanFile();
    }

    private void createSpringScanFile() throws MojoExecutionException
    {
        // The template receives three values, tool, toolVersion and creationDate, all taken from
        // the project.
        Map<String, Object> context = Maps.newHashMap();
        context.put("tool", project.getToolName());
        context.put("toolVersion", project.getToolVersion());
        context.put("creationDate", project.getToolCreationDate());
        TemplatedSourceFileCreator.createFileFromTemplate(SPRING_XML_FILE_TEMPLATE, getTargetFile(), context);
    }
}
