/*
 * Common test for whether a Clirr ApiDifference matches one configured change entry.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import net.sf.clirr.core.ApiDifference;

public interface ApiChange
{
    boolean matches(ApiDifference input);
}
