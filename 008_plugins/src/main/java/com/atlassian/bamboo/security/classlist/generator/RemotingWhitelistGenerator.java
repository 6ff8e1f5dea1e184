/*
 * Seeds the shared walk with the types that ListUtils.getTypes extracts from each method declared
 * on a scanned Remote interface. The walk then follows the superclasses and serialised field types
 * of those types.
 */
package com.atlassian.bamboo.security.classlist.generator;

import com.atlassian.maven.plugins.utils.ListUtils;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.reflections.Reflections;

/**
 * The types in the method signatures of the remoting interfaces (those extending {@link Remote})
 * of the scanned jars.
 */
public class RemotingWhitelistGenerator extends AbstractWhitelistGenerator {
    private final Reflections reflections;

    public RemotingWhitelistGenerator(Reflections reflections) {
        this.reflections = reflections;
    }

    @Override
    protected Collection<Class<?>> startingClasses() {
        final List<Class<?>> types = new ArrayList<>();
        for (Class<? extends Remote> remote : reflections.getSubTypesOf(Remote.class)) {
            // Classes that implement Remote are skipped, so only the interfaces themselves supply
            // signatures.
            if (remote.isInterface()) {
                // getDeclaredMethods leaves out inherited methods. Those methods count only when
                // their own declaring interface was scanned.
                for (Method method : remote.getDeclaredMethods()) {
                    types.addAll(ListUtils.getTypes(method));
                }
            }
        }
        return types;
    }
}
