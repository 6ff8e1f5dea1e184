/*
 * Holds what one compatibility run needs: two jars with version strings, a visibility scope, the
 * traverse flag, include and exclude patterns, classpath entries for each side and an optional
 * suppressions location. The constructor and the adders check that the files they receive exist
 * and are readable, and they throw IllegalArgumentException through Guava Preconditions when a
 * check fails. Getters for the lists return fresh copies, so callers cannot change the stored
 * state through them.
 */
package com.atlassian.maven.plugins.apicompat.engine;

import com.google.common.base.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.apache.maven.plugin.logging.Log;

/**
 * Settings for the API compatibility engine.
 */
@SuppressWarnings({"WeakerAccess"})
public class EngineSettings 
{
    // Visibility levels a run can be set to; EngineUtils maps each constant to the japicmp
    // AccessModifier of the same name.
    public enum Scope
    {
        PUBLIC,
        PROTECTED,
        PACKAGE_PROTECTED,
        PRIVATE
    }
    
    private final Log log;
    private final Scope scope;
    private final File oldJar;
    private final String oldVersion;
    private final File newJar;
    private final String newVersion;
    // Empty until setSuppressionsFile succeeds, so a run without suppressions needs no call at
    // all.
    private Optional<File> suppressionsFile = Optional.empty();
    private final List<String> includes = new ArrayList<>();
    private final List<String> excludes = new ArrayList<>();
    private final List<String> oldClasspathEntries = new ArrayList<>();
    private final List<String> newClasspathEntries = new ArrayList<>();
    private final boolean traverse;

    public EngineSettings(final Log log,
                          final Scope scope,
                          final File oldJar,
                          final String oldVersion,
                          final File newJar,
                          final String newVersion, 
                          final boolean traverse)
    {
        this.log = log;
        this.scope = scope;
        // Both jars are checked before any field is assigned, so a missing or unreadable jar stops
        // construction entirely.
        Preconditions.checkArgument(oldJar.canRead() && oldJar.isFile(), "Unable to read the file {}", oldJar.getAbsolutePath());
        Preconditions.checkArgument(newJar.canRead() && newJar.isFile(), "Unable to read the file {}", newJar.getAbsolutePath());
        this.oldJar = oldJar;
        this.oldVersion = oldVersion;
        this.newJar = newJar;
        this.newVersion = newVersion;
        this.traverse = traverse;
    }

    public void setSuppressionsFile(final File suppressionsFile)
    {
        // Accepts a readable regular file or any directory, the same rule the goal applies before
        // calling this.
        Preconditions.checkArgument((suppressionsFile.canRead() && suppressionsFile.isFile()) || suppressionsFile.isDirectory(), "Suppressions file must be a readable file or a directory: {}", suppressionsFile.getAbsolutePath());
        this.suppressionsFile = Optional.of(suppressionsFile);
    }

    public void addInclude(final String pattern)
    {
        includes.add(pattern);
    }

    public @Nonnull List<String> getIncludes()
    {
        // A copy, so adding to the returned list does not add a pattern.
        return new ArrayList<String>(includes);
    }

    public void addExclude(final String pattern)
    {
        excludes.add(pattern);
    }

    public @Nonnull List<String> getExcludes()
    {
        return new ArrayList<String>(excludes);
    }

    public @Nonnull List<String> getOldClasspathEntries()
    {
        return new ArrayList<String>(oldClasspathEntries);
    }

    public void addOldClasspathEntries(String... entries)
    {
        addOldClasspathEntries(Arrays.asList(entries));
    }

    // Every entry is checked before any is stored, so one unreadable path rejects the whole batch
    // and leaves the list unchanged.
    public void addOldClasspathEntries(final Collection<String> entries)
    {
        entries.forEach(entry -> {
            final File entryFile = new File(entry);
            Preconditions.checkArgument(entryFile.canRead() && entryFile.isFile(), "Unable to read classpath entry {}", entry);
        });
        
        oldClasspathEntries.addAll(entries);
    }

    public @Nonnull List<String> getNewClasspathEntries()
    {
        return new ArrayList<String>(newClasspathEntries);
    }

    public void addNewClasspathEntries(String... entries)
    {
        addNewClasspathEntries(Arrays.asList(entries));
    }

    // Same all-or-nothing check as the old side: nothing is added unless every path names a
    // readable regular file.
    public void addNewClasspathEntries(final Collection<String> entries)
    {
        entries.forEach(entry -> {
            final File entryFile = new File(entry);
            Preconditions.checkArgument(entryFile.canRead() && entryFile.isFile(), "Unable to read classpath entry {}", entry);
        });
        newClasspathEntries.addAll(entries);
    }

    @Override
    public String toString()
    {
        // Builds the text through the getters, so the lists shown are copies and the suppressions
        // location appears as an Optional.
        return "EngineSettings(log=" + this.getLog() + ", scope=" + this.getScope() + ", oldJar=" + this.getOldJar() + ", oldVersion=" + this.getOldVersion() + ", newJar=" + this.getNewJar() + ", newVersion=" + this.getNewVersion() + ", suppressionsFile=" + this.getSuppressionsFile() + ", includes=" + this.getIncludes() + ", excludes=" + this.getExcludes() + ", oldClasspathEntries=" + this.getOldClasspathEntries() + ", newClasspathEntries=" + this.getNewClasspathEntries() + ", traverse=" + this.isTraverse() + ")";
    }

    public Log getLog() {
        return this.log;
    }

    public Scope getScope() {
        return this.scope;
    }

    public File getOldJar() {
        return this.oldJar;
    }

    public String getOldVersion() {
        return this.oldVersion;
    }

    public File getNewJar() {
        return this.newJar;
    }

    public String getNewVersion() {
        return this.newVersion;
    }

    public Optional<File> getSuppressionsFile() {
        return this.suppressionsFile;
    }

    public boolean isTraverse() {
        return this.traverse;
    }
}
