/*
 * Collects the names of types that a compared class refers to on its old side, for following
 * referenced types. extractDirectDependencies joins the superclass, interfaces, field types,
 * constructor parameters and exceptions, and method returns, parameters and exceptions into one
 * set, which drops repeats. Only members present in the old version are read, through
 * getOldMethod, getOldConstructor, getOldTypeOptional and getOldSuperclass. Javassist
 * NotFoundException is rethrown unchecked via Throwables.propagate, so an unresolvable type aborts
 * the whole stream.
 */
package com.atlassian.maven.plugins.apicompat.engine;

import com.google.common.base.CharMatcher;
import com.google.common.base.Throwables;

import japicmp.model.JApiClass;
import japicmp.model.JApiConstructor;
import japicmp.model.JApiImplementedInterface;
import japicmp.model.JApiMethod;
import japicmp.util.Optional;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

class JapiUtils
{
    /**
     * Strips every '[' and ']' so an array name maps to its element type, e.g.
     * "java.lang.String[][]" becomes "java.lang.String".
     */
    private static final Function<String,String> REMOVE_ARRAY_DECL = CharMatcher.anyOf("[]")::removeFrom;

    static String extractReturnTypeName(CtMethod method)
    {
        try {
            return method.getReturnType().getName();
        } catch (NotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    /**
     * Exception names are not passed through REMOVE_ARRAY_DECL.
     */
    static Collection<String> extractMethodExceptions(JApiClass clazz)
    {
        return getOldMethodsStream(clazz)
                .flatMap(JapiUtils::extractExceptionTypes)
                .collect(Collectors.toList());
    }

    static Stream<String> extractExceptionTypes(CtBehavior behavior)
    {
        try {
            return Arrays.asList(behavior.getExceptionTypes()).stream()
                    .map(CtClass::getName);
        } catch (NotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    static Collection<String> extractConstructorExceptions(JApiClass clazz)
    {
        return clazz.getConstructors().stream()
                .map(JApiConstructor::getOldConstructor)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(JapiUtils::extractExceptionTypes)
                .collect(Collectors.toList());
    }

    /**
     * Fields without an old type are skipped; names are taken as japicmp reports them, without
     * array stripping.
     */
    static Collection<String> extractFieldTypes(JApiClass clazz)
    {
        return clazz.getFields().stream()
                .filter(f -> f.getType().getOldTypeOptional().isPresent())
                .map(f -> f.getType().getOldTypeOptional().get())
                .collect(Collectors.toList());
    }

    static Collection<String> extractInterfaces(JApiClass clazz)
    {
        return clazz.getInterfaces().stream()
                .map(JApiImplementedInterface::getFullyQualifiedName)
                .collect(Collectors.toList());
    }

    /**
     * Empty when the old version has no superclass entry, otherwise exactly one name.
     */
    static Collection<String> extractSuperType(JApiClass clazz)
    {
        final Optional<CtClass> oldSuperclass = clazz.getSuperclass().getOldSuperclass();
        if (oldSuperclass.isPresent()) {
            return Collections.singletonList(oldSuperclass.get().getName());
        } else {
            return Collections.emptyList();
        }
    }

    static Stream<String> extractParameterTypes(CtBehavior behavior)
    {
        try {
            return Arrays.asList(behavior.getParameterTypes()).stream()
                    .map(CtClass::getName);
        } catch (NotFoundException e) {
            throw Throwables.propagate(e);
        }
    }

    static Collection<String> extractConstructorParameters(JApiClass clazz)
    {
        // Constructors that exist only in the new version have no old side and are filtered out
        // before any type lookup.
        return clazz.getConstructors().stream()
                .map(JApiConstructor::getOldConstructor)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .flatMap(JapiUtils::extractParameterTypes)
                .map(JapiUtils.REMOVE_ARRAY_DECL)
                .collect(Collectors.toList());
    }

    static Collection<String> extractMethodParameters(JApiClass clazz)
    {
        return getOldMethodsStream(clazz)
                .flatMap(JapiUtils::extractParameterTypes)
                .map(JapiUtils.REMOVE_ARRAY_DECL)
                .collect(Collectors.toList());
    }

    /**
     * Return type names, primitives and void included, with array brackets removed.
     */
    static Collection<String> extractMethodReturns(JApiClass clazz)
    {
        return getOldMethodsStream(clazz)
                .map(JapiUtils::extractReturnTypeName)
                .map(JapiUtils.REMOVE_ARRAY_DECL)
                .collect(Collectors.toList());
    }

    /**
     * Shared by the three method extractors so that each of them sees only methods present in the
     * old version.
     */
    private static Stream<CtMethod> getOldMethodsStream(JApiClass clazz)
    {
        return clazz.getMethods().stream()
                .map(JApiMethod::getOldMethod)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * Set semantics mean a type referenced both as a field and as a parameter appears once;
     * insertion order is not kept.
     */
    static Set<String> extractDirectDependencies(JApiClass clazz)
    {
        Set<String> result = new HashSet<String>();
        result.addAll(extractSuperType(clazz));
        result.addAll(extractInterfaces(clazz));
        result.addAll(extractFieldTypes(clazz));
        result.addAll(extractConstructorParameters(clazz));
        result.addAll(extractConstructorExceptions(clazz));
        result.addAll(extractMethodReturns(clazz));
        result.addAll(extractMethodParameters(clazz));
        result.addAll(extractMethodExceptions(clazz));
        return result;
    }
}
