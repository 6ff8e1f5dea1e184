/*
 * Reflection helpers that reduce declared Java types to the set of plain classes they mention.
 * getTypes(Type) recurses through arrays, generic types, type variables and wildcards. The Method
 * and Field overloads feed it return, exception, parameter or field types, and a field annotation
 * can replace the declared type. BlacklistGenerator uses isSerialisedField and
 * getSimpleTypeFromArray to pick fields and their element classes.
 */
package com.atlassian.maven.plugins.utils;

import com.atlassian.bamboo.security.classlist.WhitelistAssumeRuntimeType;
import com.atlassian.bamboo.security.classlist.WhitelistIgnoreTypeParameters;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ListUtils
{
    /**
     * Strips every array dimension: int[][] gives int, while String is returned unchanged.
     */
    public static Class<?> getSimpleTypeFromArray(Class<?> aClass)
    {
        Class<?> simpleType = aClass;
        while (simpleType.getComponentType() != null)
        {
            simpleType = simpleType.getComponentType();
        }

        return simpleType;
    }

    /**
     * The result is a union, so a class that appears in the return, exception and parameter types
     * is held once.
     */
    public static Set<Class<?>> getTypes(Method method)
    {
        Set<Class<?>> types = new HashSet<>();
        types.addAll(getOutputTypes(method));
        types.addAll(getInputTypes(method));

        return types;
    }

    static Set<Class<?>> getInputTypes(Method method)
    {
        Set<Class<?>> types = new HashSet<>();
        for (Type type : method.getGenericParameterTypes())
        {
            types.addAll(getTypes(type));
        }

        return types;
    }

    private static Set<Class<?>> getOutputTypes(Method method)
    {
        Set<Class<?>> types = new HashSet<>();

        types.addAll(getTypes(method.getGenericReturnType()));
        for (Type type : method.getGenericExceptionTypes())
        {
            types.addAll(getTypes(type));
        }

        return types;
    }

    /**
     * When present, the annotation replaces the declared type outright, so the generic arguments
     * of that field are never inspected.
     */
    public static Set<Class<?>> getTypes(Field field) throws IllegalArgumentException
    {
        WhitelistAssumeRuntimeType annotation = field.getAnnotation(WhitelistAssumeRuntimeType.class);
        if (annotation != null)
        {
            return Collections.singleton(annotation.value());
        }

        return getTypes(field.getGenericType());
    }


    public static Set<Class<?>> getTypes(Type type) throws IllegalArgumentException
    {
        Set<Class<?>> types = new HashSet<>();

        if (type instanceof Class<?> /* not generic and not a type parameter */)
        {
            // For String[][] the element type String differs from the array, so one recursive call
            // on String returns {String}. A non-array class is returned alone.
            Class<?> simpleType = getSimpleTypeFromArray((Class<?>) type);
            if (simpleType.equals(type))
            {
                types.add((Class<?>) type);
                return types;
            }
            else
            {
                return getTypes(simpleType);
            }
        }
        else if (type instanceof ParameterizedType /* generic type */)
        {
            ParameterizedType parametrisedType = (ParameterizedType) type;
            Class<?> rawType = (Class<?>) parametrisedType.getRawType();
            types.add(rawType);
            // Type arguments are followed unless the raw class carries the ignore annotation; for
            // example Map<String, List<Integer>> yields {Map, String, List, Integer}.
            if (rawType.getAnnotation(WhitelistIgnoreTypeParameters.class) == null)
            {
                for (Type argumentType : parametrisedType.getActualTypeArguments())
                {
                    types.addAll(getTypes(argumentType));
                }
            }
            return types;
        }
        else if (type instanceof GenericArrayType /* array generic type */)
        {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            // List<String>[] becomes its component List<String>, so the array wrapper itself adds
            // nothing to the set.
            return getTypes(genericArrayType.getGenericComponentType());
        }
        else if (type instanceof TypeVariable /* type parameter */)
        {
            TypeVariable<?> typeVariable = (TypeVariable<?>) type;
            Type[] bounds = typeVariable.getBounds();

            // An unbounded T reports the single bound Object, while T extends A & B has two bounds
            // and is rejected.
            if (bounds.length != 1)
            {
                throw new IllegalArgumentException("Unknown type " + type + " bounds " + Arrays.toString(bounds));
            }

            Class<?> bound = (Class<?>) bounds[0];
            types.add(bound);

            return types;
        }
        else if (type instanceof WildcardType /* wildcard type argument */)
        {
            WildcardType wildcardType = (WildcardType) type;
            // Both ? and ? super X report Object as their only upper bound, so a lower bound is
            // never collected.
            Type[] bounds = wildcardType.getUpperBounds();

            if (bounds.length != 1)
            {
                throw new IllegalArgumentException("Unknown type " + type + " bounds " + Arrays.toString(bounds));
            }

            Class<?> bound = (Class<?>) bounds[0];
            types.add(bound);

            return types;
        }

        // Reached only for Type implementations outside the four standard reflective kinds.
        throw new IllegalArgumentException("Unknown type: " + type + " " + type.getClass());
    }

    public static boolean isSerialisedField(Field field)
    {
        int modifiers = field.getModifiers();
        // Matches the fields that Java default serialisation writes: static and transient fields
        // are excluded.
        return !(Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers));
    }
}
