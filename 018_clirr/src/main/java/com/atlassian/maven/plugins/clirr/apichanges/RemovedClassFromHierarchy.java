/*
 * Parses "<class>: Removed <superclass> from the list of superclasses" entries and matches
 * ApiDifferences with the REMOVED_CLASS_FROM_SUPERCLASSES rule for that class.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.atlassian.maven.plugins.clirr.RulesRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;

class RemovedClassFromHierarchy implements ApiChange
{
    /**
     * Example: "com.x.Foo: Removed com.x.Base from the list of superclasses" stores only
     * "com.x.Foo", so matching ignores which superclass was removed.
     */
    private static final Pattern PATTERN = Pattern.compile("([^ ]*): Removed ([^ ]*) from the list of superclasses");
    private static final int REMOVED_CLASS_FROM_SUPERCLASSES = RulesRegistry.getRule("REMOVED_CLASS_FROM_SUPERCLASSES").getMessage().getId();
    private final String className;

    public RemovedClassFromHierarchy(String entry)
    {
        final Matcher matcher = PATTERN.matcher(entry);
        if (matcher.matches())
        {
            className = matcher.group(1);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public boolean matches(ApiDifference input)
    {
        return input.getMessage().getId() == REMOVED_CLASS_FROM_SUPERCLASSES
            && input.getAffectedClass().equals(className);
    }
}
