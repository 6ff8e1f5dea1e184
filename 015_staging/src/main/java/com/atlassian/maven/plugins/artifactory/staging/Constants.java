/*
 * Property keys shared between the parts of the plugin. LifecycleParticipant writes the uuid, the
 * staging goal writes the rest into project properties, and ArtifactoryStagingExecutionListener
 * reads them back at session end.
 */
package com.atlassian.maven.plugins.artifactory.staging;

public interface Constants {
    final public static String ARTIFACTORY_STAGING_ENABLED = "artifactory.staging.enabled";
    final public static String ARTIFACTORY_PROMOTION_ENABLED = "artifactory.promotion.enabled";
    final public static String ARTIFACTORY_STAGING_REPOSITORY = "artifactory.staging.stagingRepository";
    final public static String ARTIFACTORY_TARGET_REPOSITORY = "artifactory.staging.targetRepository";
    final public static String ARTIFACTORY_STAGING_UUID = "artifactory.staging.uuid";
    final public static String ARTIFACTORY_STAGING_ARTIFACTORY_URL = "artifactory.staging.artifactoryUrl";
    final public static String ARTIFACTORY_STAGING_SERVER_ID = "artifactory.staging.serverId";
}
