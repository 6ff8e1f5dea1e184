/*
 * Parses "<class>:<method> has been removed" entries and matches ApiDifferences with the
 * METHOD_REMOVED rule for that exact class and method.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.atlassian.maven.plugins.clirr.RulesRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;

class RemovedMethod implements ApiChange
{
    /**
     * Example: "com.x.Foo:public void bar(int) has been removed" gives class "com.x.Foo" and
     * method "public void bar(int)"; there is no space after the colon.
     */
    private static final Pattern PATTERN = Pattern.compile("([^ ]+):" +
        "((?:(?:public|protected|private)\\s)?[^ ]+\\s[a-zA-Z]\\w*\\(.*\\)) has been removed");
    private static final int REMOVED_METHOD = RulesRegistry.getRule("METHOD_REMOVED").getMessage().getId();

    private final String className;
    private final String method;

    public RemovedMethod(String entry)
    {
        final Matcher matcher = PATTERN.matcher(entry);
        if (matcher.matches())
        {
            className = matcher.group(1);
            method = matcher.group(2);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    public boolean matches(ApiDifference input)
    {
        return input.getMessage().getId() == REMOVED_METHOD
            && className.equals(input.getAffectedClass())
            && method.equals(input.getAffectedMethod());
    }
}
