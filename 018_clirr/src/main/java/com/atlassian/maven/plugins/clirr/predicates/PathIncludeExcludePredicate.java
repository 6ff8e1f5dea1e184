/*
 * Matches dotted names, such as class names, against include and exclude path patterns through
 * Plexus SelectorUtils. A name passes when it matches at least one include pattern and no exclude
 * pattern. With no include patterns, everything is included.
 */
package com.atlassian.maven.plugins.clirr.predicates;

import com.google.common.base.Predicate;

import org.codehaus.plexus.util.SelectorUtils;

/*
 * A Guava {@link com.google.common.base.Predicate} implementation of SelectorUtils
 */
public class PathIncludeExcludePredicate implements Predicate<String>
{
    private final String[] excludes;
    private final String[] includes;
    /**
     * True only when there are no includes and excludes is null; an empty excludes array leaves it
     * false but still matches everything through the "**" include.
     */
    private boolean alwaysTrue;

    public PathIncludeExcludePredicate(String[] inIncludes, final String[] inExcludes)
    {
        if (inExcludes == null || (inExcludes.length == 0))
        {
            excludes = null;
        }
        else
        {
            // Both arrays are cloned, so later changes to the caller's arrays do not alter this
            // predicate.
            excludes = inExcludes.clone();
        }
        if (inIncludes == null || (inIncludes.length == 0))
        {
            includes = new String[]{"**"};
            if (inExcludes == null)
            {
                alwaysTrue = true;
            }
        }
        else
        {
            includes = inIncludes.clone();
        }
    }

    @Override
    public boolean apply(final String name)
    {
        boolean result = false;
        if (alwaysTrue)
        {
            result = true;
        }
        else
        {
            final String path = name.replace('.', '/');
            for (int i = 0; i < includes.length && !result; i++)
            {
                result = SelectorUtils.matchPath(includes[i], path);
            }

            if (excludes != null)
            {
                for (int i = 0; i < excludes.length && result; i++)
                {
                    result = !SelectorUtils.matchPath(excludes[i], path);
                }
            }
        }

        return result;
    }

}
