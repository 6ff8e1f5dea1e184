/*
 * Turns a text entry into an ApiChange by trying each supported class's String constructor in turn
 * and keeping the first that accepts it.
 */
package com.atlassian.maven.plugins.clirr.apichanges;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class ApiChanges
{
    /**
     * ImmutableSet keeps insertion order, so an entry accepted by several patterns becomes the
     * earliest listed type.
     */
    private static final Set<Class<? extends ApiChange>> SUPPORTED_CHANGES = ImmutableSet.<Class<? extends ApiChange>>of(
        MethodSignature.class,
        RemovedClass.class,
        RemovedInterface.class,
        RemovedMethod.class,
        ReturnType.class,
        RemovedClassFromHierarchy.class,
        AddedMethodToInterface.class
    );

    public static ApiChange from(String entry)
    {
        for (final Class<? extends ApiChange> change : SUPPORTED_CHANGES)
        {
            try
            {
                // A constructor's IllegalArgumentException arrives wrapped in
                // InvocationTargetException, caught below.
                return change.getDeclaredConstructor(String.class).newInstance(entry);
            }
            catch (Exception ignored)
            {
            }
        }
        // Null means no supported type accepted the entry.
        return null;
    }
}
