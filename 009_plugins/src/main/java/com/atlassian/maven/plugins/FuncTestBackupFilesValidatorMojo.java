/*
 * Maven goal that finds a folder of XML backup files beside the project's source directory, runs a
 * default ConfigurationChecker over it and fails the build when the check reports errors. execute
 * resolves the folder first, builds the checker for that folder, then passes localMode to its
 * check call; the formatted error message is both logged and carried in the thrown failure.
 */
package com.atlassian.maven.plugins;

import com.atlassian.maven.plugins.functest.config.checker.ConfigurationChecker;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Goal to validate the functional test backup files.
 */
@SuppressWarnings("unused")
@Mojo(
        name = "validate",
        defaultPhase = LifecyclePhase.COMPILE,
        requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME
)
public class FuncTestBackupFilesValidatorMojo extends AbstractMojo {

    /**
     * The folder in which the XML backup files reside.
     */
    @Parameter(property = "xmlLocation", required = true, readonly = true)
    private String xmlLocation;

    /**
     * Defaults to false and is passed unchanged to the checker's check call in execute.
     */
    @Parameter(property = "localMode", defaultValue = "false", readonly = true)
    private boolean localMode;

    /**
     * Injected project; its build source directory anchors where the XML folder is resolved.
     */
    @Component
    private MavenProject mavenProject;

    public void setXmlLocation(String xmlLocation) {
        this.xmlLocation = xmlLocation;
    }

    private void setLocalMode(boolean localMode) {
        this.localMode = localMode;
    }

    public void execute() throws MojoExecutionException, MojoFailureException {
        final File xmlFilesLocation = getXmlBackupFolder();
        final ConfigurationChecker configurationChecker = ConfigurationChecker.createDefaultChecker(xmlFilesLocation);

        getLog().info("Start checking files under location: " + xmlFilesLocation.getPath());
        getLog().info("------------------------------------------------------------------");

        // Checking runs only after the folder resolves, since a resolution error throws before the
        // checker is created.
        final ConfigurationChecker.CheckResult checkResult = configurationChecker.check(localMode);

        if (checkResult.hasErrors()) {
            getLog().error("[ERROR]: " + checkResult.getFormattedMessage());
            // MojoFailureException reports invalid XML content as a build failure, unlike the
            // MojoExecutionException raised when the folder cannot be resolved; both the log and
            // the exception carry the same formatted errors.
            throw new MojoFailureException("Test XML contains errors. Check out https://docs.example/x/GAW7b for details on what to do.\n"
                    + checkResult.getFormattedMessage());
        } else {
            getLog().info("Congratulations ! Validation has been done successfully !!");
        }
    }

    // The XML folder xmlLocation sits next to the project's source directory
    private File getXmlBackupFolder() throws MojoExecutionException {
        try {
            // Resolves xmlLocation beside the source directory: "/proj/src/main/java" and "xml"
            // give "/proj/src/main/xml".
            return new File(new File(mavenProject.getBuild().getSourceDirectory()).getParentFile(), xmlLocation);
        } catch (final Exception e) {
            // Any exception during resolution lands here, for example a null source directory
            // making the File constructor throw, and is rethrown as an execution error.
            final String msg = "[ERROR]: Cannot load xmlLocation from classpath.";
            getLog().error(msg, e);
            throw new MojoExecutionException(msg, e);
        }
    }
}
