/*
 * Maven goal that runs by default after integration tests. It reads the stack details kept under
 * the build output directory and passes them, with the mojo's logger, to Cleaner.clean.
 */
package com.atlassian.maven.plugins.aws.it;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo( name = "cleanup-aws", defaultPhase = LifecyclePhase.POST_INTEGRATION_TEST )
public class CleanerMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project.build.directory}", readonly = true )
    private File workingDirectory;


    public void execute() throws MojoExecutionException, MojoFailureException {
        // This reads from the same directory as the other goals, so it relies on stack details
        // stored there earlier in the build.
        StackInfo stackInfo = new StackInfoProvider(workingDirectory).read();
        new Cleaner(getLog()).clean(stackInfo);
    }
}
