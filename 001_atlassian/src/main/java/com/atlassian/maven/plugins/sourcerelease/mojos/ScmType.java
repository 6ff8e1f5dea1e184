/*
 * Enumerates two source control kinds, GIT and HG, with no extra data.
 */
package com.atlassian.maven.plugins.sourcerelease.mojos;

public enum ScmType {
    GIT,
    HG
}
