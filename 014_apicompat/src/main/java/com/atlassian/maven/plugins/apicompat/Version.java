package com.atlassian.maven.plugins.apicompat;

/**
 * One side of the comparison, as configured: {@code <oldVersion><dependency>…</dependency></oldVersion>}.
 */
public class Version
{
    private Dependency dependency;

    public Dependency getDependency()
    {
        return dependency;
    }
}
