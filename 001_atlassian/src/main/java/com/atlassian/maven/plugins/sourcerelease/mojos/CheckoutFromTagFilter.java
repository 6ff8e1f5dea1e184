package com.atlassian.maven.plugins.sourcerelease.mojos;

import org.apache.maven.project.MavenProject;

/**
 * Callback to check if the repository is configured to be checked out from
 * a tag or from the branch.
 */
public interface CheckoutFromTagFilter
{

    /**
     * @param project Project being examined
     * @return if branch needs to be checked out
     */
    boolean checkoutBranch(MavenProject project);
}
