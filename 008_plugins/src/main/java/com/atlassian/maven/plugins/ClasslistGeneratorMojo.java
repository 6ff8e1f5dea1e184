/*
 * Maven goal that collects jar files from configured directories, indexes them with one
 * Reflections instance and writes sorted class-name lists to a whitelist file and a blacklist
 * file. execute checks the skip flags, gathers jars (logging each at debug level), builds the
 * index and passes it to generateWhitelist and then generateBlacklist. Each of those returns early
 * on its own skip flag, merges generator output into a sorted set and overwrites its target file.
 * Any scanning, generation or write failure is rethrown as MojoExecutionException, which fails the
 * build.
 */
package com.atlassian.maven.plugins;

import com.atlassian.bamboo.security.classlist.ClasslistGeneratorException;
import com.atlassian.bamboo.security.classlist.generator.DefaultWhitelistGenerator;
import com.atlassian.bamboo.security.classlist.generator.RemotingWhitelistGenerator;
import com.atlassian.bamboo.security.classlist.generator.SubTypesWhitelistGenerator;
import com.atlassian.maven.plugins.utils.BambooReflectionsUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.codehaus.plexus.util.FileUtils;
import org.reflections.Reflections;

import static com.atlassian.fugue.Eithers.getOrThrow;
import static java.lang.String.format;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

/**
 * Bound by default to prepare-package, so the lists are written before the packaging phase runs.
 */
@Mojo(name = "generate-classlist", defaultPhase = LifecyclePhase.PREPARE_PACKAGE)
public class ClasslistGeneratorMojo extends AbstractMojo {

    /**
     * Read only for debug logging; when a jar's main manifest section has it, its value replaces
     * the file's last-modified time in the log line.
     */
    private static final Attributes.Name ATLASSIAN_BUILD_DATE_ATTRIBUTE = new Attributes.Name("Atlassian-Build-Date");

    @Parameter(defaultValue = "false")
    protected boolean skip;

    /**
     * Each directory is searched recursively; an entry that is not a directory only produces a
     * warning and is skipped.
     */
    @Parameter(required = true)
    protected List<File> inputDirectories;

    @Parameter
    protected List<String> exclusions;

    /**
     * Required even when skipWhitelist is true, because execute logs this path before either
     * per-list flag is checked.
     */
    @Parameter(required = true)
    protected File whitelistFile;

    @Parameter(defaultValue = "false")
    protected boolean skipWhitelist;

    @Parameter(required = true)
    protected File blacklistFile;

    @Parameter(defaultValue = "false")
    protected boolean skipBlacklist;

    @Override
    public void execute() throws MojoExecutionException {

        // Checked first, so nothing is scanned, logged or written.
        if (skip) {
            getLog().info("Mojo parameter set to skip, skipping classlist generation");
            return;
        }
        // With both lists skipped nothing would be written, so the costly jar scan and index build
        // are avoided.
        if (skipBlacklist && skipWhitelist) {
            getLog().info("Both blacklist and whitelist skipped, skipping classlist generation");
            return;
        }

        getLog().debug(format("Whitelist output file %s", whitelistFile.getPath()));
        getLog().debug(format("Blacklist output file %s", blacklistFile.getPath()));

        getLog().debug(format("Input directories count %d", inputDirectories.size()));

        final List<File> jarList = new ArrayList<>();
        try {
            for (File inputDirectory : inputDirectories) {
                if (inputDirectory.isDirectory()) {
                    getLog().debug(format("Scanning directory %s", inputDirectory.getPath()));

                    // The pattern matches any file name ending in "jar" at any depth, not only
                    // ".jar" files, minus whatever the exclusion pattern removes.
                    FileUtils.getFiles(inputDirectory, "**/*jar", getExclusionsPattern())
                            .stream()
                            .peek(file -> {
                                if (getLog().isDebugEnabled()) {
                                    try (final JarFile jarFile = new JarFile(file)) {
                                        final Manifest manifest = jarFile.getManifest();
                                        if (manifest != null && manifest.getMainAttributes().containsKey(ATLASSIAN_BUILD_DATE_ATTRIBUTE)) {
                                            getLog().debug(format("adding jar %s, size %d, built %s",
                                                    file.getName(),
                                                    file.length(),
                                                    manifest.getMainAttributes().getValue(ATLASSIAN_BUILD_DATE_ATTRIBUTE)));
                                        } else {
                                            getLog().debug(format("adding jar %s, size %d, last modified %s",
                                                    file.getName(),
                                                    file.length(),
                                                    new Date(file.lastModified())));
                                        }
                                    } catch (IOException e) {
                                        getLog().debug(format("adding jar %s, size %d, last modified %s (error while scanning the jar)",
                                                file.getName(),
                                                file.length(),
                                                new Date(file.lastModified())));
                                    }
                                }
                            })
                            .forEach(jarList::add);
                } else {
                    getLog().warn(format("%s is not a directory", inputDirectory.getPath()));
                }
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Error while scanning directory", e);
        }

        getLog().info(format("Scanning %d jars", jarList.size()));
        // One index serves both generators and is built even when one of the two lists is skipped.
        final Reflections reflections = BambooReflectionsUtils.createReflections(jarList);

        // Whitelist comes first; if its generation or write fails, the exception leaves before the
        // blacklist file is touched.
        generateWhitelist(reflections);
        generateBlacklist(reflections);
    }

    private void generateBlacklist(final Reflections reflections) throws MojoExecutionException {
        if (skipBlacklist) {
            getLog().info("Skipping blacklist generation");
            return;
        }

        // Same ordering as the whitelist set, so both files sort alike and duplicate names
        // collapse to one line.
        final Set<String> blacklistedClassnames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        new BlacklistGenerator(reflections).get()
                .stream()
                .map(Class::getName)
                .forEach(blacklistedClassnames::add);

        try {
            // The file is created if absent and any old content is replaced; each class name
            // becomes one line, encoded as UTF-8 by Files.write.
            Files.write(blacklistFile.toPath(), blacklistedClassnames, WRITE, TRUNCATE_EXISTING, CREATE);
            getLog().info(format("Wrote %d blacklisted classnames to %s", blacklistedClassnames.size(), blacklistFile.getPath()));
        } catch (IOException e) {
            throw new MojoExecutionException("Error while writing classlist file", e);
        }
    }

    private void generateWhitelist(final Reflections reflections) throws MojoExecutionException {
        if (skipWhitelist) {
            getLog().info("Skipping whitelist generation");
            return;
        }

        // Case-insensitive ordering sorts the file independently of case; two names differing
        // only in case are both kept, in their natural order.
        final Set<String> whitelistedClassnames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER.thenComparing(Comparator.naturalOrder()));
        // The default generator takes no index; the other two query the shared Reflections
        // instance.
        final DefaultWhitelistGenerator defaultWhitelistGenerator = new DefaultWhitelistGenerator();
        final SubTypesWhitelistGenerator subTypesWhitelistGenerator = new SubTypesWhitelistGenerator(reflections);
        final RemotingWhitelistGenerator remotingWhitelistGenerator = new RemotingWhitelistGenerator(reflections);

        try {
            // getOrThrow returns a generator's success value or throws its failure, handled by the
            // catch below; a name produced by several generators is stored once.
            getOrThrow(defaultWhitelistGenerator.get())
                    .stream()
                    .map(Class::getName)
                    .forEach(whitelistedClassnames::add);
            getOrThrow(subTypesWhitelistGenerator.get())
                    .stream()
                    .map(Class::getName)
                    .forEach(whitelistedClassnames::add);
            getOrThrow(remotingWhitelistGenerator.get())
                    .stream()
                    .map(Class::getName)
                    .forEach(whitelistedClassnames::add);
        } catch (ClasslistGeneratorException e) {
            throw new MojoExecutionException("Error while generating whitelist", e);
        }

        try {
            Files.write(whitelistFile.toPath(), whitelistedClassnames, WRITE, TRUNCATE_EXISTING, CREATE);
            getLog().info(format("Wrote %d whitelisted classnames to %s", whitelistedClassnames.size(), whitelistFile.getPath()));
        } catch (IOException e) {
            throw new MojoExecutionException("Error while writing classlist file", e);
        }

    }

    private String getExclusionsPattern() {
        if (exclusions != null && !exclusions.isEmpty()) {
            return exclusions
                    .stream()
                    .collect(Collectors.joining(","));
        } else {
            return null;
        }
    }
}
