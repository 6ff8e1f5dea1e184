package com.atlassian.maven.plugins.apicompat.engine;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.maven.plugin.logging.Log;

class SuppressionsLoader
{
    private final Log log;

    public SuppressionsLoader(Log log)
    {
        this.log = log;
    }

    /**
     * Load one or several suppression files (with the ability to walk into directories).
     * This methods treats the suppression files provided as a whole - that is it doesn't track where the suppressions
     * have been loaded from.
     *
     * @param suppressionsFile - path to a suppressions file or a directory, allowing for the walking of suppression files
     * @return a set of the non-empty, non-comment lines of all suppression files, trimmed
     */
    Set<String> loadSuppressions(final Path suppressionsFile) throws IOException
    {
        // Insertion-ordered set, so a line repeated across files is kept only once.
        final Set<String> suppressions = new LinkedHashSet<>();
        log.info("Locating suppressions file(s) at " + suppressionsFile);
        // A plain file is visited on its own. A directory is walked recursively, and every file at
        // any depth is read as a suppressions file.
        Files.walkFileTree(suppressionsFile, new SimpleFileVisitor<Path>()
        {
            @Override
            public FileVisitResult visitFile(
                    final Path filePath, final BasicFileAttributes attrs) throws IOException
            {
                log.info("Loading suppressions from file " + filePath.toAbsolutePath());
                suppressions.addAll(loadSuppressionsFile(filePath));
                return FileVisitResult.CONTINUE;
            }
        });
        return suppressions;
    }

    private Set<String> loadSuppressionsFile(final Path suppressionsFile) throws IOException
    {
        // Closing the stream releases the file handle.
        try (final Stream<String> lines = Files.lines(suppressionsFile))
        {
            // Trimming comes first so indented '#' lines are dropped. The length check must
            // precede charAt(0), which would throw on an empty line.
            return lines.map(String::trim)
                    .filter(l -> l.length() > 0)
                    .filter(l -> l.charAt(0) != '#')
                    .collect(Collectors.toSet());
        }
    }
}
