package com.atlassian.maven.plugins.apicompat.engine;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Compares two API versions.
 */
public interface Engine 
{
    /**
     * Process the engine.
     * @return a list of errors.  If empty, there was no error.
     */
    @Nonnull List<String> process();
}
