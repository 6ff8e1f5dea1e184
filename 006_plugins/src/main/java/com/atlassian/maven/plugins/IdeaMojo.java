package com.atlassian.maven.plugins;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.dom4j.Document;

/**
 * The IDEA part of the server goals: runs idea:idea, then adds the build resources to the project
 * and module files it wrote. Not a goal of its own.
 */
public class IdeaMojo extends AbstractIdeaMojo
{
    public void execute() throws MojoExecutionException
    {
        idea();
    }

    public void idea() throws MojoExecutionException
    {
        initAtlassianVariables();
        callMavenIdea();

        final File iprFile = new File(executedProject.getBasedir(), executedProject.getArtifactId() + ".ipr");
        final Document ipr = readXmlDocument(iprFile);
        createProjectResource(findComponent(ipr.getRootElement(), "libraryTable"));
        writeXmlDocument(iprFile, ipr);

        final File imlFile = new File(executedProject.getBasedir(), executedProject.getArtifactId() + ".iml");
        final Document iml = readXmlDocument(imlFile);
        createBuildResource(findComponent(iml.getRootElement(), "NewModuleRootManager"));
        addWebAppModules(iml.getRootElement());
        writeXmlDocument(imlFile, iml);
    }
}
