/*
 * Maven goal that runs by default before integration tests. It gives Provisioner the region, the
 * build directory and a StackInfoProvider over that directory, then provisions from a
 * CloudFormation template. The cleanup and execute goals later read their stack details through a
 * StackInfoProvider on the same directory.
 */
package com.atlassian.maven.plugins.aws.it;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "provision-aws", defaultPhase = LifecyclePhase.PRE_INTEGRATION_TEST)
public class ProvisionerMojo extends AbstractMojo {

    @Parameter(property = "aws.region", defaultValue = "eu-central-1")
    private String awsRegion;

    /**
     * This defaults to a template under src/resources and can be overridden with the
     * aws.cloudformation.template property.
     */
    @Parameter(property = "aws.cloudformation.template", defaultValue = "${basedir}/src/resources/cloudformation.template")
    private File cloudformationTemplate;

    @Parameter(defaultValue = "${project.build.directory}", readonly = true)
    private File workingDirectory;

    @Override
    public void execute() throws MojoExecutionException, MojoFailureException {
        new Provisioner(awsRegion, workingDirectory, new StackInfoProvider(workingDirectory), getLog()).provision(cloudformationTemplate);
    }
}
