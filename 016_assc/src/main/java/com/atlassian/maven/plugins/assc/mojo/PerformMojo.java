/*
 * Second goal of the conversion. It copies the tree under the project output directory back over
 * the project directory when that output directory exists. It builds its DefaultProject from the
 * same arguments as PrepareMojo, so both goals resolve the same directory locations. It does not
 * call the inherited execute, so the parameter logging is skipped.
 */
package com.atlassian.maven.plugins.assc.mojo;

import com.atlassian.maven.plugins.assc.configuration.AnnotationSchemeUtils;
import com.atlassian.maven.plugins.assc.configuration.AtlassianSpringScannerDependency;
import com.atlassian.maven.plugins.assc.configuration.DefaultProject;
import com.atlassian.maven.plugins.assc.configuration.DependencyBuilder;
import com.google.common.collect.Lists;

import java.io.IOException;

import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.codehaus.plexus.util.FileUtils;

@Mojo(name = "perform", defaultPhase = LifecyclePhase.PROCESS_SOURCES )
public class PerformMojo extends AbstractConversionMojo {


    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        // Only the two directory getters are used here, but the construction mirrors PrepareMojo
        // so that the output directory read here is the one prepare wrote into.
        DefaultProject defaultProject = new DefaultProject(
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

        // With no output directory there is nothing to copy, and the goal ends without error.
        if (!defaultProject.getProjectOutputDirectory().exists())
        {
            getLog().info("Nothing to do");
            return;
        }

        try
        {
            // Copies recursively and overwrites files with the same relative path. Files that
            // exist only in the project directory are left as they are.
            FileUtils.copyDirectoryStructure(defaultProject.getProjectOutputDirectory(), defaultProject.getProjectDirectory());

        } catch (IOException ex)
        {
            // Any copy error fails the build as a MojoFailureException rather than an execution
            // error.
            throw new MojoFailureException("erk!");
        }

    }

}
