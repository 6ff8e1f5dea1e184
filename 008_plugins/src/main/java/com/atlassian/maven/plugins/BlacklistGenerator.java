/*
 * Builds the set of scanned classes that declare a serialised field able to hold a Class object,
 * and prints it as a blacklist. get() asks BambooReflectionsUtils for every scanned subtype of
 * Object and reads each class's own declared fields. It keeps a class if any non-static,
 * non-transient field has Class as its element type once array dimensions are stripped. Classes
 * whose fields cannot be read are kept as well. main scans the Java class path and prints the
 * result.
 */
package com.atlassian.maven.plugins;

import com.atlassian.maven.plugins.utils.BambooReflectionsUtils;
import com.atlassian.maven.plugins.utils.ListUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;
import org.reflections.Reflections;

public class BlacklistGenerator implements Supplier<Set<Class<?>>>
{
    private final Reflections reflections;

    public BlacklistGenerator(Reflections reflections)
    {
        this.reflections = reflections;
    }

    @Override
    public Set<Class<?>> get()
    {
        Iterable<Class<?>> allTypes = BambooReflectionsUtils.getSubTypesOf(reflections, Object.class);

        Set<Class<?>> dangerousClasses = new HashSet<>();
        for (Class<?> aClass : allTypes)
        {
            List<Field> declaredFields = getDeclaredFields(aClass);
            if (declaredFields == null)
            {
                //TODO could not handle for now
                dangerousClasses.add(aClass);
                continue;
            }
            for (Field field : declaredFields)
            {

                // Array dimensions are stripped first, so a field of type Class<?>[][] counts, and
                // the set keeps a class once however many of its fields match. Only the class's
                // own fields are read, so an inherited field counts only for its declaring class,
                // if that class was scanned.
                if (ListUtils.isSerialisedField(field) && isClass(field))
                {
                    dangerousClasses.add(aClass);
                }
            }
        }

        return dangerousClasses;
    }

    private boolean isClass(Field field)
    {
        return Class.class.isAssignableFrom(ListUtils.getSimpleTypeFromArray(field.getType()));
    }

    private boolean canHoldClass(Field field)
    {
        return ListUtils.getSimpleTypeFromArray(field.getType()).isAssignableFrom(Class.class);
    }

    @Nullable
    private static List<Field> getDeclaredFields(Class<?> aClass)
    {
        try
        {
            return Arrays.asList(aClass.getDeclaredFields());
        }
        catch (LinkageError ignored)
        {
            //TODO could not handle for now
        }
        return null;
    }

    public static void main(String[] args)
    {
        Reflections reflections = BambooReflectionsUtils.createReflections(null);

        Supplier<Set<Class<?>>> blacklistGenerator = new BlacklistGenerator(reflections);
        Set<Class<?>> blacklistedClasses = blacklistGenerator.get();

        // Names come out one per line in HashSet iteration order, which is unspecified.
        blacklistedClasses.forEach(blacklistedClass ->
                System.out.println(blacklistedClass.getName())
        );

    }


}
