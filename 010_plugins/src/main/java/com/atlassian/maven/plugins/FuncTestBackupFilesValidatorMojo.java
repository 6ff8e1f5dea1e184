/*
 * Maven goal, run in the compile phase by default, that validates the func test XML files kept in
 * a folder beside the project's source directory. execute resolves that folder, builds the default
 * ConfigurationChecker for it and runs the check with the localMode flag. If the check finds
 * errors, they are logged and the build stops with a MojoFailureException carrying the formatted
 * message; otherwise a success line is logged.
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
 * Compile and runtime dependencies are resolved before execute runs.
 */
@Mojo(name = "validate", defaultPhase = LifecyclePhase.COMPILE, requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME)
public class FuncTestBackupFilesValidatorMojo extends AbstractMojo {

    /**
     * Relative path, resolved against the parent of the build source directory rather than the
     * working directory.
     */
    @Parameter(property = "xmlLocation", readonly = true, defaultValue = "xml/func_test_xml_resources")
    private String xmlLocation;

    /**
     * Passed unchanged to ConfigurationChecker.check; defaults to false.
     */
    @Parameter(property = "localMode", readonly = true, defaultValue = "false")
    private boolean localMode;

    /**
     * Supplies the build source directory that anchors xmlLocation.
     */
    @Component
    private MavenProject mavenProject;

    public void setXmlLocation(String xmlLocation) {
        this.xmlLocation = xmlLocation;
    }

    private void setLocalMode(boolean localMode) {
        this.localMode = localMode;
    }

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        File xmlFilesLocation = getXmlBackupFolder();
        ConfigurationChecker configurationChecker = ConfigurationChecker.createDefaultChecker(xmlFilesLocation);

        getLog().info("Start checking files under location: " + xmlFilesLocation.getPath());
        getLog().info("------------------------------------------------------------------");
        // The result is read twice below, once for the log and once for the exception text.
        ConfigurationChecker.CheckResult checkResult = configurationChecker.check(localMode);
        // MojoFailureException marks a fault in the project's files, not an error while the goal
        // itself runs.
        if (checkResult.hasErrors()) {
            getLog().error("[ERROR]: " + checkResult.getFormattedMessage());
            throw new MojoFailureException("Func Test XML contains errors. Check out https://docs.example/func-test-xml for details on what to do.\n" + checkResult.getFormattedMessage());
        }
        getLog().info("Congratulations ! Validation has been done successfully !!");
    }

    // The xmlLocation directory sits beside the project's source directory.
    private File getXmlBackupFolder() throws MojoExecutionException {
        try {
            // With source directory /p/src/main/java and the default xmlLocation this yields
            // /p/src/main/xml/func_test_xml_resources. A source directory with no parent gives
            // the plain xmlLocation.
            return new File(new File(mavenProject.getBuild().getSourceDirectory()).getParentFile(), xmlLocation);
        } catch (Exception e) {
            // A null source directory makes the File constructor throw NullPointerException; it is
            // caught and rethrown as a MojoExecutionException.
            getLog().error("[ERROR]: Cannot load xmlLocation from classpath.", e);
            throw new MojoExecutionException("[ERROR]: Cannot load xmlLocation from classpath.", e);
        }
    }
}
