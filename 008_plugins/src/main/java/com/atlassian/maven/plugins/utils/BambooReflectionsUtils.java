/*
 * Configures and queries a Reflections scanner that indexes subtype relations. createReflections
 * scans either the running Java class path or a given collection of jar files. getSubTypesOf and
 * getConcreteSubtypes then read that index to load the matching classes. The subtype scanner is
 * built with false so that direct subclasses of Object are also recorded, which a query for Object
 * relies on.
 */
package com.atlassian.maven.plugins.utils;

import com.google.common.base.Predicate;
import com.google.common.base.Throwables;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.reflections.ReflectionUtils;
import org.reflections.Reflections;
import org.reflections.Store;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class BambooReflectionsUtils
{
    /**
     * Each pattern uses [./] so it matches both slash-separated resource paths and dotted class
     * names under the listed package trees. The filter is applied only when explicit jars are
     * scanned.
     */
    public static final Predicate<String> INPUTS_FILTER = new FilterBuilder()
            .exclude("org[\\./]bouncycastle[\\./]asn1[\\./].*")
            .exclude("org[\\./]bouncycastle[\\./]crypto[\\./]params[\\./].*")
            .exclude("org[\\./]bouncycastle[\\./]crypto[\\./]tls[\\./].*")
            .exclude("org[\\./]bouncycastle[\\./]math[\\./]ec[\\./].*")
            .exclude("org[\\./]bouncycastle[\\./]util[\\./].*");

    @NotNull
    public static Reflections createReflections(@Nullable Collection<File> jars)
    {
        // With null, the whole Java class path is scanned with no input filter, no extra class
        // loader and the default executor.
        if (jars == null)
        {
            //if no jars passed, fallback to default config
            return new Reflections(new ConfigurationBuilder()
                    .setUrls(ClasspathHelper.forJavaClassPath())
                    .setScanners(new Scanner[]{new SubTypesScanner(false)}));
        }

        // A file that cannot be turned into a URL aborts the whole call with the unchecked
        // exception rethrown by toUrl.
        URL[] jarURLs = jars.stream().map(BambooReflectionsUtils::toUrl).toArray(URL[]::new);

        ConfigurationBuilder configuration = new ConfigurationBuilder()
                .filterInputsBy(INPUTS_FILTER)
                .setUrls(jarURLs)
                .setScanners(new Scanner[]{new SubTypesScanner(false)})
                .setExecutorService(Executors.newWorkStealingPool())
                .addClassLoader(URLClassLoader.newInstance(jarURLs));

        return new Reflections(configuration);
    }

    public static Iterable<Class<?>> getSubTypesOf(Reflections reflections, Class<?> type)
    {
        Store store = reflections.getStore();

        // The store is keyed by the scanner's simple class name. The query asks it for the names
        // recorded under the given type's name, and those names are then loaded through the
        // configured class loaders.
        String index = SubTypesScanner.class.getSimpleName();
        Iterable<String> all = store.getAll(index, Collections.singletonList(type.getName()));
        return ReflectionUtils.forNames(all, reflections.getConfiguration().getClassLoaders());
    }


    public static <T> Stream<Class<? extends T>> getConcreteSubtypes(Reflections reflections, final Class<T> compileTimeType)
    {

        // Modifier.isAbstract is also true for interfaces, so both interfaces and abstract classes
        // are dropped.
        return reflections.getSubTypesOf(compileTimeType).stream().filter(t -> !Modifier.isAbstract(t.getModifiers()));
    }

    private static URL toUrl(File file)
    {
        try
        {
            return file.toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            throw Throwables.propagate(e);
        }
    }

}
