/*
 * Selects test-scoped Maven artifacts: the predicate matches an artifact whose scope is exactly
 * "test", and getTestScoped applies it to produce an immutable list.
 */
package com.atlassian.maven.plugins.unpacktests;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import org.apache.maven.artifact.Artifact;

public class TestScopeFilter {
    public static final Predicate<Artifact> TEST_SCOPE_PREDICATE = new Predicate<Artifact>() {
        @Override
        public boolean apply(Artifact artifact) {
            // Compares from the literal side, so a null scope simply fails to match.
            return "test".equals(artifact.getScope());
        }
    };

    public static ImmutableList<Artifact> getTestScoped(Iterable<? extends Artifact> artifacts) {
        return ImmutableList.copyOf(Iterables.filter(artifacts, TEST_SCOPE_PREDICATE));
    }
}
