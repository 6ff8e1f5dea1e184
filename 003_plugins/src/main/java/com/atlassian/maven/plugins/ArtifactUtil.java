package com.atlassian.maven.plugins;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;

/**
 * The line format of the artifact list: {@code groupId:artifactId:version:type:classifier}, the
 * classifier empty when there is none.
 */
public class ArtifactUtil
{
    private static final String SEPARATOR = ":";

    private final ArtifactFactory artifactFactory;

    public ArtifactUtil()
    {
        this(null);
    }

    public ArtifactUtil(ArtifactFactory artifactFactory)
    {
        this.artifactFactory = artifactFactory;
    }

    public String toString(Artifact artifact)
    {
        return String.join(SEPARATOR, artifact.getGroupId(), artifact.getArtifactId(), artifact.getVersion(),
                artifact.getType(), artifact.hasClassifier() ? artifact.getClassifier() : "");
    }

    /**
     * @return a new unresolved artifact, or null when the line is not in the list format
     */
    public Artifact fromString(String line)
    {
        final String[] parts = line.trim().split(SEPARATOR, -1);
        if (parts.length != 5)
        {
            return null;
        }
        for (int i = 0; i < 4; i++)
        {
            if (parts[i].isEmpty())
            {
                return null;
            }
        }
        return artifactFactory.createArtifactWithClassifier(parts[0], parts[1], parts[2], parts[3],
                parts[4].isEmpty() ? null : parts[4]);
    }
}
