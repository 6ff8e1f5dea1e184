/*
 * Declares the SCM operations that check the workspace and tag remotely, adding them to the branch
 * and tag lookups of ScmRoHandler.
 */
package com.atlassian.maven.plugins.sandbox.scm;

import com.atlassian.maven.plugins.sandbox.ScmException;

public interface ScmHandler extends ScmRoHandler {

    /**
     * Implementations reject a workspace by throwing ScmException; the SVN implementation checks
     * nothing and accepts any workspace.
     */
    void assertValidWorkspace(String urlWeWantToPushTo, String expectedBranch, String originalWorkspace) throws ScmException;

    void createRemoteTagAndUpdateToIt(final String destinationUrl,
                                      final String revisionToTag,
                                      final String tagName,
                                      final String commitMessage)
            throws ScmException;

}
