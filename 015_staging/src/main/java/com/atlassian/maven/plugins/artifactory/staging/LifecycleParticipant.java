/*
 * After the projects are read, it gives every project in the session one shared random staging
 * UUID, so all modules' staged artifacts can be found with a single query. It then puts the
 * staging listener in place of the request's execution listener and hands the previous listener to
 * it as the wrapped delegate. The previous listener keeps receiving every event, and the staging
 * listener gets sessionEnded to run promotion.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import java.util.UUID;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.Logger;

import static com.atlassian.maven.plugins.artifactory.staging.Constants.*;

/**
 * This participant will generate artifactory staging UUID and set this UUID to the maven enviroment.
 * It run for every maven build.
 */
@Component(role = AbstractMavenLifecycleParticipant.class, hint = "com.atlassian.maven.plugins.LifecyclePaticipant")
public class LifecycleParticipant extends AbstractMavenLifecycleParticipant {
    @Requirement
    private Logger logger;

    @Requirement(role = ArtifactoryStagingExecutionListener.class)
    ArtifactoryStagingExecutionListener lifecycleListener;

    public void afterProjectsRead(final MavenSession session) {
        final String uuid = UUID.randomUUID().toString();
        logger.debug("setting staging UUID to " + uuid);
        for (final MavenProject mavenProject : session.getProjects()) {
            mavenProject.getProperties().setProperty(ARTIFACTORY_STAGING_UUID, uuid);
        }
        // The old listener must be captured before the request's listener is replaced; in the
        // other order, getExecutionListener would return the staging listener itself.
        lifecycleListener.setWrappedListener(session.getRequest().getExecutionListener());
        session.getRequest().setExecutionListener(lifecycleListener);
    }
}
