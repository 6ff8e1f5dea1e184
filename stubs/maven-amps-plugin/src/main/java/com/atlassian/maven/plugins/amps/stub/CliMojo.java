/*
 * Stand-in for the goal cli of the product plugin (maven-amps-plugin) of the code's maker, which
 * cannot be had: it logs each parameter it was configured with.
 */
package com.atlassian.maven.plugins.amps.stub;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "cli")
public class CliMojo extends AbstractMojo {
    @Parameter(property = "product")
    private String product;

    @Parameter(property = "productVersion")
    private String productVersion;

    @Parameter(property = "http.port")
    private String httpPort;

    @Parameter(property = "context.path")
    private String contextPath;

    public void execute() {
        getLog().info("cli product = " + product);
        getLog().info("cli productVersion = " + productVersion);
        getLog().info("cli httpPort = " + httpPort);
        getLog().info("cli contextPath = " + contextPath);
    }
}
