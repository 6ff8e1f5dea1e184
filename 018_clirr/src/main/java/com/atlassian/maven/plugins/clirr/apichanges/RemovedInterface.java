/*
 * Parses "<class>: Removed <interface> from the set of implemented interfaces" entries and matches
 * ApiDifferences with the IFACE_REMOVED rule that concern that class and whose rendered report
 * names that interface.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.atlassian.maven.plugins.clirr.RulesRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;
import net.sf.clirr.core.MessageTranslator;

class RemovedInterface implements ApiChange
{
    /**
     * Example: "com.x.Foo: Removed com.x.Api from the set of implemented interfaces" gives class
     * "com.x.Foo" and interface "com.x.Api".
     */
    private static final Pattern PATTERN = Pattern.compile("([^ ]*): Removed ([^ ]*) from the set of implemented interfaces");
    private static final int REMOVED_INTERFACE = RulesRegistry.getRule("IFACE_REMOVED").getMessage().getId();
    private final String className;
    private final String interfaceName;

    public RemovedInterface(String entry)
    {
        final Matcher matcher = PATTERN.matcher(entry);
        if (matcher.matches())
        {
            className = matcher.group(1);
            interfaceName = matcher.group(2);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The interface name is quoted so its dots match literally, and the pattern is built on every
     * call because it depends on this instance's name.
     */
    public boolean matches(ApiDifference input)
    {
        // The interface is found as a whole name in the rendered report, so "com.x.Api" does not
        // match a report that names "com.x.ApiExt".
        return input.getMessage().getId() == REMOVED_INTERFACE
            && input.getAffectedClass().equals(className)
            && Pattern.compile(Pattern.quote(interfaceName) + "(?![\\w$])").matcher(input.getReport(new MessageTranslator())).find();
    }
}
