package com.atlassian.bamboo.security.classlist.generator;

import com.atlassian.maven.plugins.utils.BambooReflectionsUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collectors;

import org.reflections.Reflections;

/**
 * The concrete serializable classes of the scanned jars, with the types of their serialised fields.
 */
public class SubTypesWhitelistGenerator extends AbstractWhitelistGenerator {
    private final Reflections reflections;

    public SubTypesWhitelistGenerator(Reflections reflections) {
        this.reflections = reflections;
    }

    @Override
    protected Collection<Class<?>> startingClasses() {
        return BambooReflectionsUtils.getConcreteSubtypes(reflections, Serializable.class).collect(Collectors.toList());
    }
}
