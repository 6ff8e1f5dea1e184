/*
 * Holds the extra arguments and Maven version label for a final Maven build, and turns that label
 * into a MavenVersion value.
 */
package com.atlassian.distribution.scriptwriter;

import com.atlassian.distribution.MavenVersion;

import org.apache.maven.plugin.MojoExecutionException;

public class FinalMavenBuildCommand
{
    public static final MavenVersion DEFAULT_MAVEN_VERSION = MavenVersion.MAVEN305;

    private String cmdArgs = "";
    private String mavenVersion = "mvn3";

    public String getMavenVersion()
    {
        return mavenVersion;
    }

    public MavenVersion getMavenVersionEnum() throws MojoExecutionException
    {
        // Starting from the default means a null label yields MAVEN305 without a lookup. A
        // non-null label, including the initial "mvn3", goes to MavenVersion.getMavenVersion, and
        // any MojoExecutionException it throws reaches the caller.
        MavenVersion result = DEFAULT_MAVEN_VERSION;
        if (mavenVersion != null)
        {
            result = MavenVersion.getMavenVersion(mavenVersion);
        }
        return result;
    }

    public String getCmdArgs()
    {
        return cmdArgs;
    }

}
