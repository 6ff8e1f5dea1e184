/*
 * Parses an entry naming a class and a full method signature, and matches any ApiDifference for
 * that method whose rule is a return type, parameter type, argument count or removed override
 * change. The parsed class and method also define equality and hashing.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.atlassian.maven.plugins.clirr.RulesRegistry;
import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;

class MethodSignature implements ApiChange
{
    /**
     * Class name runs to the colon with no spaces, followed directly (no space) by an optional
     * access modifier, a type token, a name starting with a letter and a parenthesised argument
     * list. Example: "com.x.Foo:public void bar(int)" gives class "com.x.Foo" and method "public
     * void bar(int)".
     */
    private static final Pattern PATTERN = Pattern.compile("([^ ]+):" + 
        "((?:(?:public|protected|private)\\s)?[^ ]+\\s[a-zA-Z]\\w*\\(.*\\))");
    /**
     * Any of these four rule ids counts, so one entry covers several kinds of signature change.
     */
    private static final Set<Integer> METHOD_SIGNATURE_CHANGES = ImmutableSet.<Integer>builder()
        .add(RulesRegistry.getRule("METHOD_RETURNTYPE_CHANGED").getMessage().getId())
        .add(RulesRegistry.getRule("METHOD_PARAMTYPE_CHANGED").getMessage().getId())
        .add(RulesRegistry.getRule("METHOD_ARGCOUNT_CHANGED").getMessage().getId())
        .add(RulesRegistry.getRule("METHOD_OVERRIDE_REMOVED").getMessage().getId())
        .build();

    private final String className;
    private final String method;

    public MethodSignature(String entry)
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
        // The method text must equal the difference's affected method exactly, including modifier
        // and spacing.
        return METHOD_SIGNATURE_CHANGES.contains(input.getMessage().getId())
            && className.equals(input.getAffectedClass())
            && method.equals(input.getAffectedMethod());
    }

    /**
     * Equality and hashing use only the parsed class and method, so two entries with the same text
     * are interchangeable in sets.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MethodSignature that = (MethodSignature) o;

        if (!className.equals(that.className)) return false;
        if (!method.equals(that.method)) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = className.hashCode();
        result = 31 * result + method.hashCode();
        return result;
    }
}
