/*
 * Unchecked exception holding either a message or a wrapped cause, so callers need not declare it.
 */
package com.atlassian.maven.plugins.artifactory.staging;

/**
 * Staged artifacts could not be promoted.
 */
public class ArtifactoryPromoteException extends RuntimeException {
    public ArtifactoryPromoteException(String message) {
        super(message);
    }

    public ArtifactoryPromoteException(Throwable cause) {
        super(cause);
    }
}
