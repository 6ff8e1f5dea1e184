/*
 * Promotes a released sandbox. execute refuses a sandbox already marked promoted, decides whether
 * tagging is needed and checks the workspace against the stored metadata. It then asks the
 * SandboxService to promote and polls until the promotion finishes. Only after that does it copy
 * every sandbox tag to its release tag through the ScmHandler, using the developer connection
 * built in execute. The promoted marker, branch and workspace come from sandbox properties that
 * ReleaseMojo writes, so the release goal must have run for this key first.
 */
package com.atlassian.maven.plugins.sandbox;

import com.atlassian.maven.plugins.sandbox.scm.ScmConnectionWrapper;
import com.atlassian.maven.plugins.sandbox.scm.ScmHandler;
import com.atlassian.maven.plugins.sandbox.scm.ScmHandlerFactory;
import com.atlassian.sandbox.promotion.api.SandboxService;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.settings.Server;

/**
 * Promotes an existing sandbox through the sandbox service, then copies each sandbox tag to its
 * release tag unless tagging is skipped.
 *
 * @goal promote
 */
public class PromoteMojo extends AbstractSandboxMojo {

    /**
     * @parameter property="sandbox.validatePromotion" default-value="true"
     */
    private boolean validation;

    /**
     * @parameter property="sandbox.skipTagging" default-value="false"
     */
    private boolean skipTagging;
    /**
     * Set in execute only when tagging is not skipped; the tag-copy methods can rely on it because
     * they return early whenever skipTagging is true.
     */
    private ScmConnectionWrapper developerConnection;
    private ScmHandler scmHandler;

    public void execute() throws MojoExecutionException, MojoFailureException {
        scmHandler = ScmHandlerFactory.createScmUtils(getLog(), getProject().getScm());

        final SandboxService sandboxService = getSandboxService();
        final Server server = getServer();
        checkSandboxKeySpecified();

        if (isAlreadyPromoted()) {
            throw new MojoExecutionException("Sandbox '" + getSandboxKey() + "' has already been promoted. To override specify -Dsandbox.validatePromotion=false.");
        }

        // An empty sandbox-to-release tag map turns tagging off, so neither the workspace check
        // nor the tag copy runs.
        if (sandbox2releaseTags.get().isEmpty()) {
            getLog().info("No sandbox tags found, so no release tags will be created.");
            skipTagging = true;
        }

        if (!skipTagging) {
            // The developer connection is read from the stored sandbox metadata that ReleaseMojo
            // writes under scm.developerConnection; a fixed svn connection string is used when
            // that property is absent.
            String developerConnectionString = getProperty("scm.developerConnection");
            if (developerConnectionString == null) {
                developerConnectionString = "scm:svn:http://host/path";
            }
            developerConnection = new ScmConnectionWrapper(developerConnectionString);

            try {
                assertValidWorkspace();
            } catch (Exception e) {
                throw new MojoExecutionException("Release cannot be tagged. To override specify -Dsandbox.skipTagging=true.", e);
            }
        }

        final String password = decryptPasswordIfNecessary(server.getPassword());

        if (sandboxService.exists(getSandboxKey(), server.getUsername(), password, getSandboxRepositoryRootUrl())) {
            if (!sandboxService.isPromoting(getSandboxKey())) {
                // The promoted marker is written before promote is called, so a run that fails
                // later still leaves it set, and a rerun then needs
                // -Dsandbox.validatePromotion=false.
                markAsPromoted();

                sandboxService.promote(getSandboxKey(), server.getUsername(), password, getSandboxRepositoryUrl(), getMavenRepositoryBaseUrl());
                getLog().info("Sandbox is promoting...");
                // Polls every five seconds until the service stops reporting the sandbox as
                // promoting; an interrupt ends the goal with a MojoExecutionException.
                while (sandboxService.isPromoting(getSandboxKey())) {
                    // Wait for the promotion to complete
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                    } catch (InterruptedException e) {
                        throw new MojoExecutionException(e.getMessage(), e);
                    }
                }

                copySandboxTagsAsReleaseTags();
                getLog().info("Sandbox has finished promoting");
            } else {
                throw new MojoExecutionException("Sandbox '" + getSandboxKey() + "' is already promoting");
            }
        } else {
            throw new MojoFailureException("Sandbox '" + getSandboxKey() + "' does not exist");
        }
    }

    /**
     * Passes the developer connection URL, the branch and the workspace stored at release time to
     * the handler; execute turns any exception from it into a MojoExecutionException that suggests
     * skipping tagging.
     */
    private void assertValidWorkspace() throws MojoFailureException, ScmException {
        scmHandler.assertValidWorkspace(developerConnection.getUrl(), getExpectedBranch(), getProperty("workspace"));
    }

    private void copySandboxTagsAsReleaseTags() throws MojoFailureException {
        if (skipTagging) {
            getLog().info("Skipped tag update.");
            return;
        }

        final Map<String, String> releases = sandbox2releaseTags.get();

        getLog().info("Updating tags for " + getSandboxKey() + ": " + releases.toString());

        copySandboxTagsToPromotedTags(releases);
    }

    /**
     * Stops at the first failing copy; tags already copied stay in place, and the ScmException is
     * rethrown as a MojoFailureException.
     */
    private void copySandboxTagsToPromotedTags(Map<String, String> sandboxReleases) throws MojoFailureException {
        try {
            for (Map.Entry<String, String> sandboxRelease : sandboxReleases.entrySet()) {
                copySandboxTagToPromotedTag(sandboxRelease.getKey(), sandboxRelease.getValue());
            }
        } catch (ScmException e) {
            throw new MojoFailureException(e.getMessage(), e);
        }
    }

    private void copySandboxTagToPromotedTag(String sandboxTag, String releaseTag) throws MojoFailureException, ScmException {
        // The message carries literal double quotes, e.g. "Promoted 'abc' from the Sandbox" for
        // key abc.
        final String commitMessage = "\"Promoted '" + getSandboxKey() + "' from the Sandbox\"";

        scmHandler.createRemoteTagAndUpdateToIt(developerConnection.getUrl(), sandboxTag, releaseTag, commitMessage);

        getLog().info("Release has been tagged at " + releaseTag);
    }

    /**
     * Returns false whenever validation is off, so -Dsandbox.validatePromotion=false lets an
     * already marked sandbox be promoted again.
     */
    private boolean isAlreadyPromoted() throws MojoFailureException {
        return validation && getProperties().containsKey(SandboxMetadataProperties.PROMOTED_STATUS);
    }

    private void markAsPromoted() throws MojoFailureException {
        setProperty(SandboxMetadataProperties.PROMOTED_STATUS, "true");
    }

    public String getExpectedBranch() throws MojoFailureException {
        return getProperty(SandboxMetadataProperties.BRANCH);
    }
}
