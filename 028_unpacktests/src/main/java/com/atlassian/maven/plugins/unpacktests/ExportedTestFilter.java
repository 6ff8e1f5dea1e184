package com.atlassian.maven.plugins.unpacktests;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.maven.plugin.logging.Log;
import org.scannotation.AnnotationDB;

/**
 * Check class annotations to find any which exclude from being exported as test classes.
 */
public class ExportedTestFilter {
    private final Log log;
    @SuppressWarnings("unchecked")
    private final Set<String> exportedTestAnnotations = ImmutableSet.of(
            "com.atlassian.confluence.util.test.annotations.ExportedTestClass",
            ExportedTest.class.getName());
    @SuppressWarnings("unchecked")
    private final Set<String> nonExportedTestAnnotations = ImmutableSet.of(
            "com.atlassian.confluence.util.test.annotations.NonExportedJUnit3Test",
            NonExportedJUnit3Test.class.getName());

    public ExportedTestFilter(Log log) {
        this.log = log;
    }

    /**
     * Scan a class file for annotations, if it contains any which exclude it from being exported, return true.
     * @return True if the class should be ignored and not exported.
     */
    public boolean isIgnoredTest(AnnotationDB classAnnotations) {
        Map<String, Set<String>> annotationIndex = classAnnotations.getAnnotationIndex();

        // Export markers take precedence, so a class carrying one is kept even if it also has
        // @Test methods or a non-export marker.
        if (hasSharedMember(annotationIndex.keySet(), exportedTestAnnotations)) {
            return false;
        }

        // Method annotations are scanned too, so a single JUnit4 @Test method anywhere in the
        // class removes it.
        if (annotationIndex.containsKey("org.junit.Test")) {
            return true;
        }

        // JUnit3 tests have no @Test annotation and need this marker to be removed.
        if (hasSharedMember(annotationIndex.keySet(), nonExportedTestAnnotations)) {
            return true;
        }

        // Classes with none of these annotations are kept.
        return false;
    }

    private <T> boolean hasSharedMember(Set<T> a, Set<T> b) {
        return !Sets.intersection(a, b).isEmpty();
    }
}
