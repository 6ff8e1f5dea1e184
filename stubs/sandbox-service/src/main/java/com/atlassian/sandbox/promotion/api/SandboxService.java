/*
 * Stand-in for the sandbox promotion service of the code's maker, which cannot be had.
 * A sandbox is a Maven repository holding a release under test, named by a key; promoting it
 * copies it into the real repository.
 */
package com.atlassian.sandbox.promotion.api;

import java.util.Map;
import java.util.Properties;

public interface SandboxService {
    /** Records the tag of the sandbox release and the tag it gets once promoted. */
    void storeReleaseMetadata(String key, String sandboxTag, String releaseTag);

    /** Sandbox tag to release tag, for each release stored for the key. */
    Map<String, String> getReleaseTags(String key);

    /** The metadata properties of the sandbox. */
    Properties getProperties(String key);

    void setProperty(String key, String name, String value);

    boolean exists(String key, String user, String password, String sandboxRepositoryRootUrl);

    boolean isPromoting(String key);

    void promote(String key, String user, String password, String sandboxRepositoryUrl, String mavenRepositoryBaseUrl);
}
