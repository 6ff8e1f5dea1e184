package com.atlassian.maven.plugins.sandbox.scm;

import com.atlassian.maven.plugins.sandbox.ScmException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ScmRoHandler {

    /**
     * Get a reference to the current branch.
     * @return the branch we are on
     */
    public @NotNull String getBranch() throws ScmException;

    /**
     * The result may be null, so callers must handle a tag name that cannot be resolved.
     */
    public @Nullable String getTagString(String tagName);

}
