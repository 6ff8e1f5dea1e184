/*
 * Maven goal that runs by default during integration tests. It reads the stack details from the
 * build directory, builds a Systems Manager client for the stack's region, then runs three stages
 * in a fixed order: S3 uploads, the configured steps on every instance the stack lists, and S3
 * downloads through a downloader given the build directory.
 */
package com.atlassian.maven.plugins.aws.it;

import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement;
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagementClientBuilder;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "execute-aws", defaultPhase = LifecyclePhase.INTEGRATION_TEST)
public class ExecutorMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project.build.directory}", readonly = true)
    private File workingDirectory;

    @Parameter
    private List<S3Upload> s3Uploads;
    @Parameter
    private List<ExecutionStep> steps;

    @Parameter
    private List<S3Download> s3Downloads;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {

        StackInfo stackInfo = new StackInfoProvider(workingDirectory).read();

        // The region comes from the stored stack details rather than from a parameter of this
        // goal, so the client follows the region recorded with the stack.
        AWSSimpleSystemsManagement systemsManagement =
                AWSSimpleSystemsManagementClientBuilder.standard().withRegion(stackInfo.getAwsRegion()).build();

        Executor executor = new Executor(systemsManagement, getLog());
        Downloader downloader = new Downloader(workingDirectory, getLog());
        Uploader uploader = new Uploader(getLog());

        // Every configured step is converted with becomeProper before anything runs, so a failed
        // conversion stops the goal before any upload.
        List<ProperExecutionStep> properSteps = steps.stream()
                .map(ExecutionStep::becomeProper)
                .collect(Collectors.toList());

        // Uploads finish before the steps run, and downloads start only after the executor call
        // for all steps has returned.
        uploader.upload(s3Uploads, stackInfo);
        executor.execute(properSteps, stackInfo.listInstances());
        downloader.download(s3Downloads, stackInfo);
    }
}
