/*
 * Parses "<class>: Class <name> removed" entries and matches ApiDifferences with the CLASS_REMOVED
 * rule for that class.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.atlassian.maven.plugins.clirr.RulesRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;

class RemovedClass implements ApiChange
{
    /**
     * Only the name before the colon is kept; for "com.x.Foo: Class com.x.Foo removed" className
     * is "com.x.Foo".
     */
    private static final Pattern PATTERN = Pattern.compile("([^ ]*): Class ([^ ]*) removed");
    private static final int REMOVED_CLASS = RulesRegistry.getRule("CLASS_REMOVED").getMessage().getId();
    private final String className;

    public RemovedClass(String entry)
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
        // A difference with a null affected class would throw here.
        return input.getMessage().getId() == REMOVED_CLASS
            && input.getAffectedClass().equals(className);
    }
}
