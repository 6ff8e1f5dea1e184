/*
 * Converts a plugin project in a fixed sequence of stages: descriptor XML, Spring scanner XML,
 * components, classpath components, component imports, module types and finally the POM. runStage
 * gates each stage using the configured stage list and whether the source descriptor exists. Most
 * stages build a conversion factory over the shared Project and a fresh SimpleSourceFinder, then
 * apply its tasks in order. The descriptor stage comes first because it moves component, import
 * and module type declarations out of the XML into the Project before any later factory is built.
 */
package com.atlassian.maven.plugins.assc.mojo;

import com.atlassian.maven.plugins.assc.configuration.AnnotationSchemeUtils;
import com.atlassian.maven.plugins.assc.configuration.AtlassianSpringScannerDependency;
import com.atlassian.maven.plugins.assc.configuration.DefaultProject;
import com.atlassian.maven.plugins.assc.configuration.DependencyBuilder;
import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.SimpleSourceFinder;
import com.atlassian.maven.plugins.assc.task.ClasspathComponentConversionFactory;
import com.atlassian.maven.plugins.assc.task.ComponentImportConversionFactory;
import com.atlassian.maven.plugins.assc.task.ComponentXmlToAnnotationConversionFactory;
import com.atlassian.maven.plugins.assc.task.PomConversionFactory;
import com.atlassian.maven.plugins.assc.task.SpringScannerXmlConversionFactory;
import com.atlassian.maven.plugins.assc.task.Task;
import com.atlassian.maven.plugins.assc.xml.AtlassianPluginDescriptorParser;
import com.google.common.collect.Lists;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.dom4j.DocumentException;

@Mojo(name = "prepare", defaultPhase = LifecyclePhase.PROCESS_SOURCES )
public class PrepareMojo extends AbstractConversionMojo {

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Runs before the packaging check, so the parameters are logged even for modules that are
        // skipped.
        super.execute();

        // Only modules with the plugin packaging are converted; any other module in a multi-module
        // build logs a skip message and returns.
        if (!"atlassian-plugin".equals(getMavenProject().getPackaging()))
        {
            getLog().info(String.format("Skipping [%s] type project [%s]", getMavenProject().getPackaging(), getMavenProject().getName()));
            return;
        }

        // Built with the same arguments as in PerformMojo, so both goals agree on the output
        // directories.
        Project project = new DefaultProject(
                getMavenProject(),
                AnnotationSchemeUtils.parse(getAnnotationScheme()),
                Lists.<Dependency>newArrayList(new AtlassianSpringScannerDependency(),
                        new DependencyBuilder()
                                .groupId("commons-lang")
                                .artifactId("commons-lang")
                                .version("2.6")
                                .scope("provided")
                                .build(),
                        new DependencyBuilder()
                                .groupId("org.springframework.osgi")
                                .artifactId("spring-osgi-core")
                                .version("1.2.1")
                                .scope("provided")
                                .build()),
                getPackageName()
        );

        getLog().info(String.format("project getProjectDirectory [%s]", project.getProjectDirectory()));
        getLog().info(String.format("project getProjectOutputDirectory [%s]", project.getProjectOutputDirectory()));
        getLog().info(String.format("project getSourceDirectory [%s]", project.getSourceDirectory()));
        getLog().info(String.format("project getSourceOutputDirectory [%s]", project.getSourceOutputDirectory()));
        getLog().info(String.format("project getSourceJavaDirectory [%s]", project.getSourceJavaDirectory()));
        getLog().info(String.format("project getSourceJavaOutputDirectory [%s]", project.getSourceJavaOutputDirectory()));

        // With convert.stages unset, every stage except moduleType runs, and pluginxml runs even
        // without a descriptor; it then logs and carries on. With stages "component,pom",
        // pluginxml is skipped, so no declarations are moved into the Project before the component
        // stage.
        if (runStage(project, "pluginxml"))
        {
            getLog().info("Attempt Atlassian Plugin XML conversion");
            doPluginXmlConversion(project);
        }

        if (runStage(project, "spring"))
        {
            getLog().info("Start Spring Scan XML conversion");
            doSpringConversion(project);
        }

        if (runStage(project, "component"))
        {
            getLog().info("Start Component conversion");
            doComponentConversion(project);
        }

        if (runStage(project, "classpathcomponent"))
        {
            getLog().info("Start Classpath Component conversion");
            doClasspathComponentConversion(project);
        }

        if (runStage(project, "componentImport"))
        {
            getLog().info("Start Component Import conversion");
            doComponentImportConversion(project);
        }

        // moduleType is opt-in and runs only when named in convert.stages and the source
        // descriptor exists.
        if (runStage(project, "moduleType", true))
        {
            getLog().info("Start Module Type conversion");
            doModuleTypeConversion(project);
        }

        if (runStage(project, "pom"))
        {
            getLog().info("Start POM XML conversion");
            doPomConversion(project);
        }

    }

    /**
     * Parses the source descriptor and, for each enabled stage, hands that stage's declarations to
     * the Project before deleting them from the document. The trimmed document is then written to
     * the target descriptor path. Each get call precedes its remove call, so the Project receives
     * the entries before they are dropped.
     */
    private void doPluginXmlConversion(final Project project) throws MojoExecutionException
    {

        try
        {
            // A missing source descriptor throws FileNotFoundException here, before any Project
            // change is made.
            AtlassianPluginDescriptorParser xmlDescriptorParser =
                    new AtlassianPluginDescriptorParser(getLog(), new FileInputStream(project.getSourceAtlassianPluginXml()));

            // Uses the same stage checks as execute. With stages "pluginxml,component", only
            // components move, and imports stay in the written descriptor.
            if (runStage(project, "component"))
            {
                project.addComponents(xmlDescriptorParser.getComponents());
                xmlDescriptorParser.removeComponentDeclarations();
            }

            if (runStage(project, "componentImport"))
            {
                project.addComponentImports(xmlDescriptorParser.getComponentImports());
                xmlDescriptorParser.removeComponentImportDeclarations();
            }

            if (runStage(project, "moduleType", true))
            {
                project.addModuleTypes(xmlDescriptorParser.getModuleTypes());
                xmlDescriptorParser.removeModuleTypeDeclarations();
            }

            // Written no matter which declarations were removed, so the target copy is produced
            // even when none were.
            xmlDescriptorParser.writeDocument(project.getTargetAtlassianPluginXml());

        }
        catch (DocumentException e)
        {
            // The descriptor could not be parsed, and this stops the build.
            throw new MojoExecutionException(e.getMessage());
        }
        catch (FileNotFoundException e)
        {
            // Caught ahead of the broader IOException handler. A missing descriptor is the only
            // non-fatal outcome, and the remaining stages still run.
            getLog().info(String.format("Unable to to find plugin xml [%s] Skipping", project.getSourceAtlassianPluginXml().getAbsolutePath()));
        }
        catch (IOException io)
        {
            throw new MojoExecutionException(io.getMessage());

        }
    }

    /**
     * Shared pattern of the pom, spring, import and classpath stages: build a factory over the
     * Project with a new SimpleSourceFinder, take its tasks and apply them in order through
     * runTasks.
     */
    private void doPomConversion(final Project currentProject) throws MojoExecutionException
    {
        try
        {
            PomConversionFactory pomConversionFactory = new PomConversionFactory(
                    getLog(),
                    currentProject,
                    new SimpleSourceFinder()
            );

            Iterable<Task> conversions = pomConversionFactory.defineConversions();

            runTasks(conversions);
        }
        catch (Exception ex)
        {
            // Any exception, including a MojoExecutionException from a task, is logged with its
            // stack trace and rethrown with a fixed message. The original cause therefore appears
            // only in the log.
            String message = "Error updating pom file.";
            getLog().error(message, ex);
            throw new MojoExecutionException(message);
        }

    }

    private void doSpringConversion(final Project currentProject) throws MojoExecutionException
    {
        try
        {
            SpringScannerXmlConversionFactory springScannerXmlConvertor = new SpringScannerXmlConversionFactory(
                    getLog(),
                    currentProject,
                    new SimpleSourceFinder());

            Iterable<Task> conversions = springScannerXmlConvertor.defineConversions();

            runTasks(conversions);
        }
        catch (Exception ex)
        {
            // Same log-and-wrap handling as the POM stage.
            String message = "Error generate spring scan file.";
            getLog().error(message, ex);
            throw new MojoExecutionException(message);
        }
    }

    private void doComponentImportConversion(final Project currentProject) throws MojoExecutionException
    {
        try
        {
            ComponentImportConversionFactory componentImportConvertor = new ComponentImportConversionFactory(
                    getLog(),
                    currentProject,
                    new SimpleSourceFinder());

            Iterable<Task> componentImportConversions = componentImportConvertor.defineConversions();

            runTasks(componentImportConversions);
        }
        catch (Exception ex)
        {
            // Same log-and-wrap handling, with its own fixed message.
            String message = "Error processing component imports";
            getLog().error(message, ex);
            throw new MojoExecutionException(message);
        }

    }

    private void doModuleTypeConversion(final Project currentProject) throws MojoExecutionException
    {

    }

    private void doClasspathComponentConversion(final Project currentProject) throws MojoExecutionException
    {
        try
        {
            ClasspathComponentConversionFactory factory = new ClasspathComponentConversionFactory(
                    getLog(),
                    currentProject,
                    new SimpleSourceFinder());

            Iterable<Task> classpathComponentConversions = factory.defineConversions();

            runTasks(classpathComponentConversions);
        }
        catch (Exception ex)
        {
            String message = "Error processing component imports";
            getLog().error(message, ex);
            throw new MojoExecutionException(message);
        }

    }

    /**
     * Applies tasks directly instead of through runTasks. Task descriptions go to the debug log
     * before any task runs, and no per-task info line is written.
     */
    private void doComponentConversion(final Project project) throws MojoExecutionException, MojoFailureException
    {
        try
        {
            ComponentXmlToAnnotationConversionFactory componentConvertor = new ComponentXmlToAnnotationConversionFactory(
                    getLog(),
                    project,
                    new SimpleSourceFinder());

            Iterable<Task> componentConversions = componentConvertor.defineConversions();

            // componentConversions is iterated twice when debug is on, so defineConversions must
            // return something that can be iterated again.
            if (getLog().isDebugEnabled())
            {
                for (Task task : componentConversions)
                {
                    getLog().debug(task.toString());
                }
            }
            for (Task task : componentConversions)
            {
                task.apply();
            }
        }
        catch (MojoFailureException mfe)
        {
            // Rethrown unchanged, so a failure keeps its failure type instead of being wrapped. It
            // must stay ahead of the catch-all below.
            throw mfe;
        }
        catch (Exception ex)
        {
            String message = "Error processing components";
            getLog().error(message, ex);
            throw new MojoExecutionException(message);
        }
    }

    /**
     * Default stages are passive: they run whenever convert.stages is blank.
     */
    private boolean runStage(Project project, final String stageName)
    {
        return runStage(project, stageName, false);
    }

    /**
     * Decides whether a stage runs from the configured stage list and the source descriptor.
     * Opt-in stages need an explicit mention; default stages also run when the list is blank.
     */
    private boolean runStage(Project project, final String stageName, final boolean mustBePositivelySpecified)
    {
        getLog().debug("Check for stage["+stageName+"]");
        boolean run = false;
        if (mustBePositivelySpecified)
        {
            // Opt-in rule: needs a non-blank list that contains the name, and an existing source
            // descriptor.
            run = !StringUtils.isBlank(getStages()) && getStages().contains(stageName) && project.getSourceAtlassianPluginXml().exists();
            if (run)
            {
                getLog().debug("Positively run stage["+stageName+"]");
            }
        }
        else
        {
            // A blank list runs the stage without checking for the descriptor.
            if (StringUtils.isBlank(getStages()))
            {
                run = true;
                getLog().debug("Passively run stage["+stageName+"]");
            }
            else
            {
                // contains is a case-sensitive substring test on the raw list. So
                // "componentImport" or "classpathcomponent" also enables the "component" stage.
                // With a non-blank list, the source descriptor must exist as well.
                run =
                        (StringUtils.isBlank(getStages()) || getStages().contains(stageName)) &&
                        project.getSourceAtlassianPluginXml().exists();
                if (run)
                {
                    getLog().debug("Run stage["+stageName+"]");
                }

            }
        }
        return run;
    }

    /**
     * Applies tasks in iteration order and logs each one first. The first task that throws stops
     * the loop, and no later task runs.
     */
    private void runTasks(final Iterable<Task> tasks) throws MojoExecutionException
    {
        for (Task task : tasks)
        {
            getLog().info("Apply Task ["+task.toString()+"]");
            task.apply();
        }
    }

}
