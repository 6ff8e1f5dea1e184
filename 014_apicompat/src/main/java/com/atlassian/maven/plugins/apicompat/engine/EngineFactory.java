/*
 * Creates the Engine for given settings, always as a JapicmpEngine.
 */
package com.atlassian.maven.plugins.apicompat.engine;

import java.io.IOException;

public class EngineFactory 
{
    public static Engine build(final EngineSettings settings) throws IOException
    {
        return new JapicmpEngine(settings);
    }
}
