package com.atlassian.maven.plugins.licenses;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.resolver.filter.ArtifactFilter;
import org.apache.oro.text.regex.MalformedPatternException;

/**
 * Excludes the specified artifacts
 */
public class ArtifactExclusionFilter implements ArtifactFilter
{
    /**
     * Holds both artifact patterns and scope filters. A match by any one of them excludes the
     * artifact.
     */
    private final ArtifactFilter[] filters;

    /**
     * @param artifactFilters {@link List} of artifact IDs (i.e. <code>com.mycompany:mylibrary:1.0</code>)
     * @param scopeFilters {@link List} of scopes that should be excluded
     * @throws MalformedPatternException if one of the patterns in the artifactFilters is malformed
     */
    public ArtifactExclusionFilter(List artifactFilters, List scopeFilters) throws MalformedPatternException
    {
        // Artifact patterns come before scope filters. The order does not change the result,
        // because one match is enough.
        final List filterList = new ArrayList();
        // A null list adds no filters. With no filters at all, every artifact is included.
        if (artifactFilters != null)
        {
            for (Iterator iterator = artifactFilters.iterator(); iterator.hasNext();)
            {
                String filterStr = (String) iterator.next();
                filterList.add(new GlobArtifactFilter(filterStr));
            }
        }

        if (scopeFilters != null)
        {
            for (Iterator iterator = scopeFilters.iterator(); iterator.hasNext();)
            {
                String filterStr = (String) iterator.next();
                filterList.add(new ArtifactScopeFilter(filterStr));
            }
        }

        // An empty list becomes a zero-length array, so include() has nothing to check and returns
        // true.
        this.filters = (ArtifactFilter[]) filterList.toArray(new ArtifactFilter[0]);
    }

    /**
     * @see ArtifactFilter#include(Artifact)
     */
    public boolean include(Artifact artifactToCheck)
    {
        // The inner filters return true on a match, so the result is inverted: any match excludes
        // the artifact.
        for (int i = 0; i < filters.length; i++)
        {
            if (filters[i].include(artifactToCheck))
                return false;
        }
        return true;
    }

}
