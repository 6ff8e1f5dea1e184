/*
 * Maven dependency on the Spring scanner whose coordinates and scope are fixed.
 */
package com.atlassian.maven.plugins.assc.configuration;

import org.apache.maven.model.Dependency;

public class AtlassianSpringScannerDependency extends Dependency
{
    public static final String ATL_SPRING_SCANNER_GROUPID = "com.atlassian.plugin";
    public static final String ATL_SPRING_SCANNER_ARTIFACTID = "atlassian-spring-scanner";
    public static final String ATL_SPRING_SCANNER_VERSION = "1.0-m9-SNAPSHOT";
    public static final String ATL_SPRING_SCANNER_SCOPE = "compile";

    /**
     * These getters return constants, so values passed to the inherited setters are never read
     * back through them; changing the coordinates means editing the constants.
     */
    public String getGroupId()
    {
        return ATL_SPRING_SCANNER_GROUPID;
    }

    public String getArtifactId()
    {
        return ATL_SPRING_SCANNER_ARTIFACTID;
    }

    public String getVersion()
    {
        return ATL_SPRING_SCANNER_VERSION;
    }

    public String getScope()
    {
        return ATL_SPRING_SCANNER_SCOPE;
    }
}
