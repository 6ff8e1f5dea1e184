/*
 * Parses a text entry of the form "<class>: Method '<method>' has been added to an interface" and
 * tests whether a Clirr ApiDifference reports that same addition. The constructor captures both
 * names once, and matches compares them with the difference's message id, affected class and
 * affected method.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.atlassian.maven.plugins.clirr.RulesRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;

public class AddedMethodToInterface implements ApiChange
{
    private static final Pattern PATTERN = Pattern.compile("([^:]+): Method '([^']+)' has been added to an interface");
    private static final int METHOD_ADDED_TO_INTERFACE = RulesRegistry.getRule("METHOD_ADDED_TO_INTERFACE").getMessage().getId();
    private final String className;
    private final String method;

    public AddedMethodToInterface(String entry)
    {
        final Matcher matcher = PATTERN.matcher(entry);
        if (matcher.matches())
        {
            className = matcher.group(1);
            method = matcher.group(2);
        }
        else
        {
            // Rejecting an entry here makes ApiChanges.from move on to the next supported change
            // type.
            throw new IllegalArgumentException();
        }
    }

    public boolean matches(ApiDifference input)
    {
        return input.getMessage().getId() == METHOD_ADDED_TO_INTERFACE
            && className.equals(input.getAffectedClass())
            && method.equals(input.getAffectedMethod());
    }

}
