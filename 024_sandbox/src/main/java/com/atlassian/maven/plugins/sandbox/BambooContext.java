/*
 * Reads two process environment variables, fresh on each call, to report whether a sandbox is
 * active and which id it uses.
 */
package com.atlassian.maven.plugins.sandbox;

import org.codehaus.plexus.util.StringUtils;

public final class BambooContext
{
	private static final String SANDBOX_ENABLED = "bamboo_sandbox_enabled";
	private static final String SANDBOX_ID = "bamboo_sandbox_id";

	public static boolean sandboxEnabled()
	{
		// Needs the flag to equal "true" ignoring case, since a missing or null value parses as
		// false, and also a non-empty id.
		return Boolean.parseBoolean(getEnvironmentVariable(SANDBOX_ENABLED)) && !StringUtils.isEmpty(getSandboxId());
	}

	public static String getSandboxId()
	{
		return getEnvironmentVariable(SANDBOX_ID);
	}

	private static String getEnvironmentVariable(final String name)
	{
		return System.getenv().get(name);
	}
}
