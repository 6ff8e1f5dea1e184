/*
 * A goal bound to the validate phase that sends a release build's deployment to an Artifactory
 * staging repository and leaves the promotion parameters in project properties. It acts only when
 * the session goals mention deploying, the project version does not end in SNAPSHOT, and skip is
 * false. It needs the uuid property that LifecycleParticipant sets on every project. The
 * properties it writes are read at session end by ArtifactoryStagingExecutionListener, which moves
 * the staged artifacts to the target repository.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

import static com.atlassian.maven.plugins.artifactory.staging.Constants.*;

@Mojo(name = "staging", defaultPhase = LifecyclePhase.VALIDATE, threadSafe = true)
public class ArtifactoryStagingMojo extends AbstractMojo {
    @Parameter(defaultValue = "false", property = "skip", required = false)
    private boolean skip;

    /**
     * When true, artifacts are still staged, but the promotion property is written as "false", so
     * the listener does not move them.
     */
    @Parameter(defaultValue = "false", property = "skipPromotion", required = false)
    private boolean skipPromotion;

    @Parameter(property = "stagingRepository", required = true)
    private String stagingRepository;

    @Parameter(property = "artifactoryUrl", required = true)
    private String artifactoryUrl;

    @Parameter(property = "targetRepository", required = true)
    private String targetRepository;

    @Parameter(property = "serverId", required = true)
    private String serverId;

    @Parameter(required = true, defaultValue = "${session}")
    private MavenSession session;

    @Component
    private MavenProject project;

    /**
     * Comma-separated names that hasDeployGoals looks for within the session goals.
     */
    private static final String DEPLOY_GOALS = "deploy,maven-deploy-plugin";

    @Override
    public void execute() throws MojoExecutionException {
        if (hasDeployGoals(session)) {
            // check if this is released build
            if (!project.getVersion().endsWith("SNAPSHOT")) {
                if (!skip) {
                    getLog().info("This artifact will be deployed to staging repo: " + stagingRepository);
                    final String uuid = project.getProperties().getProperty(ARTIFACTORY_STAGING_UUID);
                    // A blank uuid means LifecycleParticipant did not run for this project, and
                    // the build fails here rather than staging untagged artifacts.
                    if (StringUtils.isBlank(uuid)) {
                        throw new MojoExecutionException("No UUID generated for artifactory staging, Failing the build.");
                    }
                    // Builds Artifactory matrix parameters, which Artifactory stores as properties
                    // on the deployed files. For example, target "libs-release" and uuid "1234"
                    // give
                    // "artifactory.staging.targetRepository=libs-release;artifactory.staging.uuid=1234".
                    // The listener's AQL query matches on these properties.
                    final String httpParams = new StringBuilder()
                            .append(ARTIFACTORY_TARGET_REPOSITORY)
                            .append("=")
                            .append(targetRepository)
                            .append(";")
                            .append(ARTIFACTORY_STAGING_UUID)
                            .append("=")
                            .append(uuid)
                            .toString();
                    final String stagingUrl = artifactoryUrl + "/" + stagingRepository + ";" + httpParams;
                    final String promotionEnabled = String.valueOf(!skipPromotion);
                    getLog().debug("This project will project will be deployed to following staging repo first: " + stagingUrl);
                    // Deploy uploads to the staging repo URL with the matrix parameters instead of
                    // the configured distribution URL.
                    project.getDistributionManagementArtifactRepository().setUrl(stagingUrl);
                    // These properties are the only link from this goal to the listener, which
                    // reads them at session end.
                    project.getProperties().setProperty(ARTIFACTORY_STAGING_ENABLED, "true");
                    project.getProperties().setProperty(ARTIFACTORY_PROMOTION_ENABLED, promotionEnabled);
                    project.getProperties().setProperty(ARTIFACTORY_TARGET_REPOSITORY, targetRepository);
                    project.getProperties().setProperty(ARTIFACTORY_STAGING_REPOSITORY, stagingRepository);
                    project.getProperties().setProperty(ARTIFACTORY_STAGING_ARTIFACTORY_URL, artifactoryUrl);
                    project.getProperties().setProperty(ARTIFACTORY_STAGING_SERVER_ID, serverId);
                } else {
                    getLog().debug("Skip artifactory staging because this project is configured to do so.");
                }
            } else {
                getLog().debug("Skip artifactory staging for snapshot");
            }
        } else {
            getLog().debug("Skip artifactory staging feature as this maven execution does not include deploy goals");
        }
    }

    /**
     * A match is any session goal that contains "deploy" or "maven-deploy-plugin". For example,
     * goals "clean" and "deploy" match on the second goal, and
     * "org.apache.maven.plugins:maven-deploy-plugin:deploy" matches too.
     */
    private boolean hasDeployGoals(final MavenSession session) {
        boolean result = false;
        for (final String goal : DEPLOY_GOALS.split(",")) {
            result = result || Iterables.any(session.getGoals(), new Predicate<String>() {
                @Override
                public boolean apply(final String sessionGoal) {
                    return sessionGoal.equals(goal) || sessionGoal.contains(goal);
                }
            });
            if (session.getGoals().contains(goal)) {
                return true;
            }
        }
        return result;
    }
}
