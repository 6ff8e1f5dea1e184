/*
 * Holds a service name together with the Maven project it serves, and derives from them a default
 * directory for that service, placed directly under the project's build output directory.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.File;

import org.apache.maven.project.MavenProject;

public class BaseConfiguration {
    private String serviceName;

    private MavenProject mavenProject;

    /**
     *
     * @param serviceName the name of the service
     * @param project the Maven project
     */
    public BaseConfiguration(final String serviceName, final MavenProject project) {
        this.serviceName = serviceName;
        this.mavenProject = project;
    }

    public String getServiceName() {
        return serviceName;
    }

    public MavenProject getMavenProject() {
        return mavenProject;
    }

    public File getDefaultServiceDirectory() {
        // For a build directory of /p/target and a service name of web, this returns the file
        // /p/target/web.
        return new File(new File(getMavenProject().getBuild().getDirectory()), getServiceName());
    }

}
