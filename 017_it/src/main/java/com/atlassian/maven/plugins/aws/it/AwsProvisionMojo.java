package com.atlassian.maven.plugins.aws.it;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Defaults to pre-integration-test so provisioning finishes before integration tests run.
 */
@Mojo(name = "provision-aws", defaultPhase = LifecyclePhase.PRE_INTEGRATION_TEST)
public class AwsProvisionMojo extends AbstractMojo {
    @Parameter(defaultValue = "eu-central-1", property = "aws.region")
    private String awsRegion;

    /**
     * Default lies under src/resources, not src/main/resources.
     */
    @Parameter(defaultValue = "${basedir}/src/resources/cloudformation.template", property = "aws.cloudformation.template")
    private File cloudformationTemplate;

    /**
     * Read-only, so it always follows the project's build directory; Provisioner and
     * StackInfoProvider get this same directory.
     */
    @Parameter(defaultValue = "${project.build.directory}", readonly = true)
    private File buildDirectory;

    public void execute() throws MojoExecutionException, MojoFailureException {
        final Provisioner provisioner = new Provisioner(awsRegion, cloudformationTemplate, buildDirectory,
                new StackInfoProvider(buildDirectory), getLog());
        provisioner.provision();
    }
}
