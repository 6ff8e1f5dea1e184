/*
 * Registers a Maven goal named cli whose behavior is wholly inherited from its parent mojo.
 */
package com.atlassian.maven.plugins.ampsdispatcher;

import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;

/**
 * Test scope makes Maven resolve compile, runtime and test dependencies before this goal runs.
 */
@SuppressWarnings({"NullArgumentToVariableArgMethod", "UnusedDeclaration"})
@Mojo(
        name = "cli",
        requiresDependencyResolution = ResolutionScope.TEST
)
public class AmpsDispatcherCliMojo extends AbstractAmpsDispatcherMojo {
}
