/*
 * Reads a text file of expected API differences and turns it into an immutable set of ApiChange
 * rules. Each line is trimmed; blank lines and lines starting with "#" are skipped, and every
 * other line must be accepted by ApiChanges.from or parsing stops with an error naming the line.
 * The reader is supplied at construction and closed by parse, so each instance can be parsed only
 * once.
 */
package com.atlassian.maven.plugins.clirr.parser;

import com.atlassian.maven.plugins.clirr.apichanges.ApiChange;
import com.atlassian.maven.plugins.clirr.apichanges.ApiChanges;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Parser for the expectedDifferences file.
 *
 */
public class ExpectedDifferencesParser
{
    private final BufferedReader reader;

    public ExpectedDifferencesParser(File file) throws FileNotFoundException
    {
        // Uses the platform default charset, so the same file can parse differently on machines
        // with different defaults.
        this(file, Charset.defaultCharset());
    }

    public ExpectedDifferencesParser(File file, Charset encoding) throws FileNotFoundException
    {
        // Guava's Files.newReader opens the file here, so a missing file fails at construction
        // rather than in parse.
        this(Files.newReader(file, encoding));
    }

    public ExpectedDifferencesParser(final BufferedReader reader) throws FileNotFoundException
    {
        this.reader = reader;
    }

    public Set<ApiChange> parse() throws IOException
    {
        try
        {
            final Set<ApiChange> differences = new HashSet<ApiChange>();
            String line;
            // Counts every physical line, including blank and comment lines, so the number in an
            // error message matches the file as a user sees it.
            int lineNumber = 1;

            while ((line = reader.readLine()) != null)
            {
                final ApiChange entry = parseLine(line, lineNumber++);
                if (entry != null)
                {
                    differences.add(entry);
                }
            }
            // Collecting into a HashSet first collapses repeated rules; the returned copy cannot
            // be modified by callers.
            return ImmutableSet.copyOf(differences);
        }
        finally
        {
            // Runs on success and on failure, including the IllegalArgumentException from
            // parseLine, so the file handle is always released; a second call to parse would read
            // from a closed reader.
            Closeables.closeQuietly(reader);
        }
    }

    private ApiChange parseLine(final String line, final int lineNumber) throws IllegalArgumentException
    {
        final String entry = line.trim();
        if (!StringUtils.isEmpty(entry) && !entry.startsWith("#"))
        {
            ApiChange apiChange = ApiChanges.from(entry);
            if (apiChange != null)
            {
                return apiChange;
            }
            else
            {
                // Unchecked, so it passes straight through parse; ExpectedDiffPredicate turns it
                // into a build error.
                throw new IllegalArgumentException(String.format("Unreadable rule on line %d:\n %s", lineNumber, entry));
            }
        }
        return null;
    }
}
