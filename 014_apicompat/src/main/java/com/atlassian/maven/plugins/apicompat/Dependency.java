package com.atlassian.maven.plugins.apicompat;

/**
 * The coordinates of the artifact of one side of the comparison.
 */
public class Dependency
{
    private String groupId;
    private String artifactId;
    private String version;

    public String getGroupId()
    {
        return groupId;
    }

    public String getArtifactId()
    {
        return artifactId;
    }

    public String getVersion()
    {
        return version;
    }
}
