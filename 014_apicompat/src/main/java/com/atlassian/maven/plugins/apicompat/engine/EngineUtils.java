/*
 * Converts between the settings' visibility scope and japicmp access modifiers and compares
 * modifiers by rank. Each modifier is given a level from PRIVATE 0 up to PUBLIC 3, and one
 * modifier counts as visible against another when its level is at least as high. Overloads taking
 * japicmp Optionals treat an absent modifier as PACKAGE_PROTECTED.
 */
package com.atlassian.maven.plugins.apicompat.engine;

import com.google.common.collect.ImmutableMap;

import japicmp.model.AccessModifier;
import japicmp.util.Optional;

/**
 * Utilities for the various engines.
 */
class EngineUtils
{
    /**
     * Ranks from least to most visible; the comparison in isVisible depends on this ordering.
     */
    private static final ImmutableMap<AccessModifier,Integer> MAP_TO_LEVEL;
    private static final ImmutableMap<EngineSettings.Scope,AccessModifier> MAP_TO_ACCESS_MODIFIER;
    
    static 
    {
        ImmutableMap.Builder<AccessModifier,Integer> levelBuilder = ImmutableMap.builder();
        levelBuilder.put(AccessModifier.PRIVATE, 0);
        levelBuilder.put(AccessModifier.PACKAGE_PROTECTED, 1);
        levelBuilder.put(AccessModifier.PROTECTED, 2);
        levelBuilder.put(AccessModifier.PUBLIC, 3);
        MAP_TO_LEVEL = levelBuilder.build();
        
        ImmutableMap.Builder<EngineSettings.Scope,AccessModifier> scopeBuilder = ImmutableMap.builder();
        scopeBuilder.put(EngineSettings.Scope.PRIVATE, AccessModifier.PRIVATE);
        scopeBuilder.put(EngineSettings.Scope.PACKAGE_PROTECTED, AccessModifier.PACKAGE_PROTECTED);
        scopeBuilder.put(EngineSettings.Scope.PROTECTED, AccessModifier.PROTECTED);
        scopeBuilder.put(EngineSettings.Scope.PUBLIC, AccessModifier.PUBLIC);
        MAP_TO_ACCESS_MODIFIER = scopeBuilder.build();
    }
    
    /**
     * Determine if the {@code check} symbol is visible for the {@code versus} symbol.
     * @param check the method's visibility
     * @param versus the code's visibility
     * @return {@code true} if the method is visible, {@code false} if not.
     */
    static boolean isVisible(final AccessModifier check, final AccessModifier versus)
    {
        // Example: PROTECTED (2) against PROTECTED (2) is visible, PACKAGE_PROTECTED (1) against
        // PROTECTED (2) is not; a modifier missing from the map yields null, and unboxing it
        // throws.
        return MAP_TO_LEVEL.get(check) >= MAP_TO_LEVEL.get(versus);
    }
    
    static AccessModifier mapFrom(final EngineSettings.Scope scope)
    {
        return MAP_TO_ACCESS_MODIFIER.get(scope);
    }

    static boolean isVisible(final Optional<AccessModifier> check, final AccessModifier versus)
    {
        // An absent modifier counts as PACKAGE_PROTECTED, so against PROTECTED it is not visible.
        return isVisible(check.or(AccessModifier.PACKAGE_PROTECTED), versus);
    }

    static boolean isVisible(final Optional<AccessModifier> check, final Optional<AccessModifier> versus)
    {
        return isVisible(check.or(AccessModifier.PACKAGE_PROTECTED), versus.or(AccessModifier.PACKAGE_PROTECTED));
    }
}
