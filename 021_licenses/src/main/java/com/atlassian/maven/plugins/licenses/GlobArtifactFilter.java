/*
 * Matches artifacts against a case-insensitive glob on their "groupId:artifactId:version" id,
 * compiled once with ORO's GlobCompiler; used as an exclusion pattern, so a match means the
 * artifact is dropped.
 */
package com.atlassian.maven.plugins.licenses;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.resolver.filter.ArtifactFilter;
import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * GLOB Artifact filtering
 */
public class GlobArtifactFilter implements ArtifactFilter
{

    private final Pattern pattern;

    private final Perl5Matcher matcher = new Perl5Matcher();

    public GlobArtifactFilter(String expr) throws MalformedPatternException
    {
        PatternCompiler compiler = new GlobCompiler();
        // Compilation happens here, so a malformed glob fails the constructor rather than a later
        // include call.
        pattern = compiler.compile(expr, GlobCompiler.CASE_INSENSITIVE_MASK);
    }

    public boolean include(Artifact artifact)
    {
        String target = toId(artifact);
        // matches() requires the whole id to fit the pattern, so "xml-apis:*:*" matches
        // "xml-apis:xml-apis:1.0" and "RHINO:js:*" matches "rhino:js:1.6R5", but "xml-apis:*"
        // alone does not match a three-part id.
        return matcher.matches(target != null ? target.toCharArray() : EMPTY_CHAR_ARRAY, pattern);
    }

    private String toId(Artifact artifact)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(artifact.getGroupId());
        sb.append(":");
        sb.append(artifact.getArtifactId());
        sb.append(":");
        sb.append(artifact.getVersion());
        return sb.toString();
    } 

    private static final char[] EMPTY_CHAR_ARRAY = new char[ 0 ];
}
