/*
 * Turns one parsed maven-metadata.xml into a stream of artifacts, one per snapshotVersion entry,
 * each pointing at a file in the given base directory. getArtifacts first copies the coordinates
 * and versioning out of the metadata into fields, and the stream's lambda reads those fields, so
 * that copy must come first. Metadata without a versioning section yields an empty stream. The
 * stream is lazy: file names are built only as it is consumed, and whether the files exist is not
 * checked.
 */
package com.atlassian.maven.plugin;

import java.io.File;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.Versioning;
import org.apache.maven.shared.utils.StringUtils;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;

public class MetadataProcessor {
    private final Path basePath;
    private final Metadata metadata;

    /**
     * Filled by getArtifacts and read later by the lazy mapping lambda.
     */
    private String groupId;
    private String artifactId;
    private String version;
    private Versioning versioning;

    public MetadataProcessor(Path basePath, Metadata metadata) {
        this.basePath = basePath;
        this.metadata = metadata;
    }

    public Stream<Artifact> getArtifacts() {
        groupId = metadata.getGroupId();
        artifactId = metadata.getArtifactId();
        version = metadata.getVersion();
        versioning = metadata.getVersioning();

        if (versioning != null) {
            return processSnapshotVersions();
        } else {
            return Stream.empty();
        }
    }

    private Stream<Artifact> processSnapshotVersions() {

        // Example: artifactId lib, entry version 2.1-7, classifier sources, extension jar gives
        // the file lib-2.1-7-sources.jar.
        return versioning.getSnapshotVersions().stream()
                .map(snapshotVersion -> {
                    // The entry's own version names the file, while the artifact keeps the
                    // metadata version.
                    String fileVersion = snapshotVersion.getVersion();
                    String ext = snapshotVersion.getExtension();
                    String classifier = snapshotVersion.getClassifier();

                    //
                    // files name is of form:
                    //
                    // <artifact-name>-<version>[-<classifier>].<extension>
                    //
                    StringBuilder nameBuilder = new StringBuilder(artifactId + "-" + fileVersion);
                    // A null, empty or whitespace-only classifier adds no dash, so the same entry
                    // without a classifier gives lib-2.1-7.jar.
                    if (StringUtils.isNotBlank(classifier)) {
                        nameBuilder.append('-').append(classifier);
                    }

                    nameBuilder.append('.').append(ext);

                    File artifactFile = basePath.resolve(nameBuilder.toString()).toFile();
                    // The version passed is the metadata version, not fileVersion, and the
                    // properties map is left null.
                    return new DefaultArtifact(groupId, artifactId, classifier, ext, version, null, artifactFile);
                });
    }
}
