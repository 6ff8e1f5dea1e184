/*
 * Mutable bean holding one source dependency's settings (artifact id, base repository, a
 * resolve-root flag and a module mapping), with plain getters and setters that do no validation.
 */
package com.atlassian.maven.plugins.sourcerelease.mojos;

import java.util.Map;

public class SourceDependency {

    private String artifactId;
    private String baseRepository;
    /**
     * Defaults to false until setResolveRoot is called.
     */
    private boolean resolveRoot;
    /**
     * Raw Map, so key and value types are unchecked; the setter stores and the getter returns the
     * caller's reference as is.
     */
    private Map moduleMapping;

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(final String artifactId) {
        this.artifactId = artifactId;
    }

    public String getBaseRepository() {
        return baseRepository;
    }

    public void setBaseRepository(final String baseRepository) {
        this.baseRepository = baseRepository;
    }

    public boolean isResolveRoot() {
        return resolveRoot;
    }

    public void setResolveRoot(final boolean resolveRoot) {
        this.resolveRoot = resolveRoot;
    }

    public Map getModuleMapping() {
        return moduleMapping;
    }

    public void setModuleMapping(final Map moduleMapping) {
        this.moduleMapping = moduleMapping;
    }
}
