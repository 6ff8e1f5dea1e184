/*
 * Drops Clirr differences that concern methods already deprecated in the previous artifact, so
 * changes to them do not fail the check. Previous classes are indexed by name once. Each
 * difference is then checked against the methods of its affected class, using a "name(argTypes)"
 * signature.
 */
package com.atlassian.maven.plugins.clirr.predicates.apidiff;

import com.atlassian.maven.plugins.clirr.LogUtil;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.clirr.core.ApiDifference;
import net.sf.clirr.core.spi.JavaType;
import net.sf.clirr.core.spi.Method;

/**
 * Removes differences that refer to methods that were deprecated in the previous version of the artifact.
 */
public class DeprecatedMethodPredicate implements Predicate<ApiDifference>
{

    private Map<String, JavaType> previousArtifactClasses;

    public DeprecatedMethodPredicate(final Set<JavaType> previousArtifactClasses)
    {
        // Guava's uniqueIndex rejects two classes with the same name with an
        // IllegalArgumentException, and the resulting map cannot be modified.
        this.previousArtifactClasses = Maps.uniqueIndex
            (
                previousArtifactClasses,
                new Function<JavaType, String>()
                {
                    @Override
                    public String apply(JavaType input)
                    {
                        return input.getName();
                    }
                }
            );
    }

    @Override
    public boolean apply(final ApiDifference input)
    {
        // Differences whose class is absent from the previous artifact, or that name no method,
        // fall through to true and are kept.
        JavaType type = previousArtifactClasses.get(input.getAffectedClass());

        if (type != null)
        {
            for (Method method : type.getMethods())
            {
                // The loop follows the order returned by getMethods.
                String methodName = getNameAndParamsSignature(method);
                // The signature must appear in the affected method text as a whole name, so
                // "set(int)" does not match "reset(int)". The first method whose signature appears
                // in it decides the result, and later methods are not examined.
                if (input.getAffectedMethod() != null && Pattern.compile("(^|[^\\w$])" + Pattern.quote(methodName)).matcher(input.getAffectedMethod()).find())
                {
                    if (method.isDeprecated())
                    {
                        LogUtil.getLog().info(String.format("Ignoring changes to deprecated method : %s.%s", type.getName(), methodName));
                        // Returning false removes the difference from the filtered result.
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                }
            }
        }
        return true;
    }

    public String getNameAndParamsSignature(Method method)
    {
        // For example, foo(int, String) yields "foo(int, java.lang.String)", assuming getName
        // returns that form, and a method with no arguments yields "foo()". The closing
        // parenthesis is added either by the empty case or after the last argument, never twice.
        String signature = method.getName() + "(";
        if (method.getArgumentTypes().length == 0)
        {
            signature += ")";
        }
        for (int i = 0; i < method.getArgumentTypes().length; i++)
        {
            signature += method.getArgumentTypes()[i].getName();
            if (i + 1 < method.getArgumentTypes().length)
            {
                signature += ", ";
            }
            else
            {
                signature += ")";
            }

        }
        return signature;
    }
}
