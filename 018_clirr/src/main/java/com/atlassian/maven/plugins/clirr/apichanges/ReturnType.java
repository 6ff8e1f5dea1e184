/*
 * Parses return type change entries and matches ApiDifferences carrying only the
 * METHOD_RETURNTYPE_CHANGED rule for that class and method. Parsed class and method define
 * equality and hashing.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.atlassian.maven.plugins.clirr.RulesRegistry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;

class ReturnType implements ApiChange
{
    /**
     * Example: "com.x.Foo: Return type of method 'public int size()' has been changed to long"
     * gives class "com.x.Foo" and method "public int size()"; the new type must start with a
     * letter but is not kept.
     */
    private static final Pattern PATTERN = Pattern.compile("([^ ]+): Return type of method " +
        "'((?:(?:public|protected|private)\\s)?[^ ]+\\s[a-zA-Z]\\w*\\(.*\\))' has been changed to [a-zA-Z].*");
    private static final int RETURNTYPE_CHANGED = RulesRegistry.getRule("METHOD_RETURNTYPE_CHANGED").getMessage().getId();
    private final String className;
    private final String method;

    public ReturnType(String entry)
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
        // Narrower than MethodSignature, which also accepts this rule id among three others.
        return RETURNTYPE_CHANGED == input.getMessage().getId()
            && className.equals(input.getAffectedClass())
            && method.equals(input.getAffectedMethod());
    }

    /**
     * Equality and hashing ignore the new return type, which is never stored.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReturnType that = (ReturnType) o;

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
