package com.atlassian.maven.plugins.sandbox.scm;

import com.atlassian.maven.plugins.sandbox.ScmException;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subversion variant: the workspace check does nothing, and the branch is the configured
 * connection string.
 */
public class SvnHandler implements ScmHandler {
    private final Log log;
    private final String connection;
    private final ScmConnectionWrapper connectionWrapper;

    public SvnHandler(Log log, @NotNull String connection) throws MojoFailureException {
        this.log = log;

        this.connection = connection;

        connectionWrapper = new ScmConnectionWrapper(connection);
    }

    /**
     * Returns the connection string unchanged, so callers receive the repository URL rather than a
     * branch name.
     */
    @Override
    public @NotNull String getBranch() throws ScmException {
        // for SVN, we don't support figuring out what directory you're in
        return connection;
    }

    @Override
    public void assertValidWorkspace(String urlWeWantToPushTo, String expectedBranch, String originalWorkspace) {
        /* there is no way to know if we are standing in a valid branch for svn,
         * so we'll just continue. */
    }

    @Override
    public void createRemoteTagAndUpdateToIt(final String destinationUrl,
                                             final String revisionToTag,
                                             final String tagName,
                                             final String commitMessage)
            throws ScmException {
        // self contained
        // A nonzero exit code raises an ScmException. destinationUrl is not used.
        final int exitCode = SvnUtil.tag(log, revisionToTag, tagName, commitMessage);
        if (exitCode != 0) {
            throw new ScmException("Release could not be tagged. Code: " + exitCode);
        }
    }

    @Override
    public @Nullable String getTagString(String tagName) {
        // The tag is resolved against the URL of the wrapper built from the connection in the
        // constructor.
        return SvnUtil.resolveTagUrl(connectionWrapper.getUrl(), tagName);
    }

}
