/*
 * Scans the configured folder at any depth for maven-metadata.xml files and parses each one. Each
 * parsed file goes to MetadataProcessor, which turns its snapshot entries into artifacts whose
 * files sit beside that metadata file. All artifacts are gathered into one request and installed
 * with a single repository-system call at the end. A parse failure is rethrown unchecked inside
 * the loop, so nothing is installed once any file fails.
 */
package com.atlassian.maven.plugin;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.io.xpp3.MetadataXpp3Reader;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.shared.utils.io.DirectoryScanner;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.installation.InstallRequest;
import org.eclipse.aether.installation.InstallationException;

/**
 * A plugin goal which installs the artifact files into a Maven repository. It finds and processes
 * all maven-metadata.xml files and installs their contents.
 *
 */
@Mojo(name = "install-files", requiresProject = false, inheritByDefault = false)
public class InstallFilesMojo extends AbstractMojo {

    /**
     * Root folder to scan, set through the install-files.repository.path property; execute
     * dereferences it with no null check, so it must be supplied.
     */
    @Parameter(property = "install-files.repository.path")
    private File repositoryFolder;

    @Parameter(defaultValue = "${repositorySystemSession}")
    private RepositorySystemSession repositorySystemSession;

    @Component
    private RepositorySystem repositorySystem;

    /**
     * Package-private constructor that sets all three dependencies directly instead of relying on
     * Maven field injection.
     */
    InstallFilesMojo(
            File repositoryFolder,
            RepositorySystemSession repositorySystemSession,
            RepositorySystem repositorySystem
    ) {
        this.repositoryFolder = repositoryFolder;
        this.repositorySystemSession = repositorySystemSession;
        this.repositorySystem = repositorySystem;
    }

    /**
     * No-argument constructor that Maven uses to create the goal before filling the annotated
     * fields.
     */
    public InstallFilesMojo() {
    }

    public void execute() throws MojoExecutionException {
        Path repositoryPath = repositoryFolder.toPath();

        DirectoryScanner directoryScanner = new DirectoryScanner();
        directoryScanner.setBasedir(repositoryPath.toFile());
        // The leading wildcard also matches a metadata file directly in the base folder.
        directoryScanner.setIncludes(new String[]{"**/maven-metadata.xml"});

        directoryScanner.scan();

        // One request collects the artifacts from every metadata file, so the install call is made
        // only once.
        InstallRequest installRequest = new InstallRequest();
        for (String file : directoryScanner.getIncludedFiles()) {
            // Scanner results are relative to the base directory, so they are resolved back
            // against it.
            Path metadataPath = repositoryPath.resolve(file);

            Metadata metadata = getMetadata(metadataPath);
            // The metadata file's parent directory is where the artifact files it names are looked
            // up.
            new MetadataProcessor(metadataPath.getParent(), metadata).getArtifacts().forEach(installRequest::addArtifact);
        }

        try {
            repositorySystem.install(repositorySystemSession, installRequest);
        } catch (InstallationException e) {
            // Wrapped unchecked rather than as the declared MojoExecutionException.
            throw new RuntimeException(e);
        }
    }

    private Metadata getMetadata(Path file) {
        MetadataXpp3Reader reader = new MetadataXpp3Reader();

        try (Reader xmlInput = Files.newBufferedReader(file)) {
            return reader.read(xmlInput);
        } catch (Exception e) {
            // Any read or XML parse error aborts execute before the install step runs.
            throw new RuntimeException(e);
        }
    }
}
