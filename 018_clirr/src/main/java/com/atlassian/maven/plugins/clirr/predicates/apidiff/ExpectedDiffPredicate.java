/*
 * Removes Clirr differences that the project has declared expected in a rules file. The file is
 * parsed once at construction by ExpectedDifferencesParser. Every later call tests one difference
 * against all parsed rules.
 */
package com.atlassian.maven.plugins.clirr.predicates.apidiff;

import com.atlassian.maven.plugins.clirr.apichanges.ApiChange;
import com.atlassian.maven.plugins.clirr.parser.ExpectedDifferencesParser;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import net.sf.clirr.core.ApiDifference;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * filters out differences based on the supplied rules, in the supplied expected differences file.
 */
public class ExpectedDiffPredicate implements Predicate<ApiDifference>
{
    private final Set<ApiChange> expectedDifferences;

    public ExpectedDiffPredicate(File file) throws MojoExecutionException
    {
        // This condition is true only when the file does not exist; a directory passes and fails
        // later when it is opened.
        if (!file.exists() && !file.isFile())
        {
            throw new MojoExecutionException("Expected differences file does not exist : " + file);
        }
        else
        {
            expectedDifferences = readFile(file);
        }
    }

    private Set<ApiChange> readFile(File file) throws MojoExecutionException
    {
        try
        {
            // Uses the parser's default-charset constructor, so the file is read in the platform
            // encoding.
            return new ExpectedDifferencesParser(file).parse();
        }
        catch (FileNotFoundException ex)
        {
            throw new MojoExecutionException("Expected differences file not found : " + file.getPath(), ex);
        }
        catch (IOException ex)
        {
            throw new MojoExecutionException("Could not read file : " + file.getPath(), ex);
        }
        catch (IllegalArgumentException ex)
        {
            // Reuses the parser's message, which already carries the line number and the rejected
            // text, so the build error points at the bad rule.
            throw new MojoExecutionException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean apply(final ApiDifference input)
    {
        // A difference is kept only when no rule matches it; with an empty rules file, every
        // difference is kept. Each call scans all rules, stopping at the first match.
        return !Iterables.any(expectedDifferences, matches(input));
    }

    private Predicate<ApiChange> matches(final ApiDifference input)
    {
        return new Predicate<ApiChange>()
        {
            @Override
            public boolean apply(final ApiChange expectedChange)
            {
                return expectedChange.matches(input);
            }
        };
    }
}
