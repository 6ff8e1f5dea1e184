/*
 * A Maven dependency whose type reads as "jar" whenever none was set.
 */
package com.atlassian.maven.plugins.testharness;

import org.apache.maven.model.Dependency;

public class PluginDependency extends Dependency
{
    @Override
    public String getType()
    {
        // Only null triggers the default; any type that was set passes through unchanged.
        return super.getType() != null ? super.getType() : "jar";
    }
}
