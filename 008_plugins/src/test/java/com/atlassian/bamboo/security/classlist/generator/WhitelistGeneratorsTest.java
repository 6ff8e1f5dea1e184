/*
 * Runs each whitelist generator over a fixture package and checks which classes end up in its
 * result, including the failure case. The last test captures what BlacklistGenerator.main prints.
 */
package com.atlassian.bamboo.security.classlist.generator;

import static com.atlassian.fugue.Eithers.getOrThrow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.security.classlist.ClasslistGeneratorException;
import com.atlassian.bamboo.security.classlist.generator.bounded.Bounded;
import com.atlassian.bamboo.security.classlist.generator.fixture.Fixtures;
import com.atlassian.fugue.Either;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.maven.plugins.BlacklistGenerator;
import org.junit.Test;
import org.reflections.Reflections;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.reflections.util.FilterBuilder;

public class WhitelistGeneratorsTest {
    /**
     * Builds a scanner restricted to the package of the given class. SubTypesScanner(false) also
     * records classes whose only supertype is Object, so plain fixture classes are found.
     */
    private static Reflections fixtures(Class<?> packageOf) {
        return new Reflections(new ConfigurationBuilder()
                .setUrls(ClasspathHelper.forClass(packageOf))
                .filterInputsBy(new FilterBuilder().includePackage(packageOf))
                .setScanners(new SubTypesScanner(false)));
    }

    @Test
    public void subTypesAreWalkedThroughGenericsSuperclassesAndAssumedRuntimeTypes() throws Exception {
        Set<Class<?>> types = getOrThrow(new SubTypesWhitelistGenerator(fixtures(Fixtures.class)).get());
        // JDK types such as Map, String and Class appear because the walk adds every type it meets
        // before checking the class loader. It just does not expand them.
        assertTrue(types.containsAll(Arrays.asList(Fixtures.Box.class, Fixtures.Base.class, Fixtures.InheritedField.class,
                Map.class, String.class, List.class, Fixtures.Nested.class, ArrayList.class, Fixtures.Opaque.class, Class.class)));
        assertFalse(types.contains(Fixtures.Declared.class));
        assertFalse(types.contains(Fixtures.Hidden.class));
        assertFalse(types.contains(Fixtures.Skipped.class));
        assertFalse(types.contains(Fixtures.AbstractBox.class));
        // The walk skips primitive field types before adding them, so int can never be in the
        // result.
        assertFalse(types.contains(int.class));
    }

    @Test
    public void remotingInterfacesGiveTheTypesOfTheirSignatures() throws Exception {
        Set<Class<?>> types = getOrThrow(new RemotingWhitelistGenerator(fixtures(Fixtures.class)).get());
        // Equality with a set demands exactly these types. Object can enter as the superclass
        // pushed for a fixture class.
        assertEquals(new HashSet<>(Arrays.asList(List.class, Fixtures.Nested.class, Map.class, String.class,
                Fixtures.Declared.class, Fixtures.Failure.class, Exception.class, Object.class)), types);
    }

    @Test
    public void aTypeThatCannotBeWalkedIsALeft() {
        // The fixture's field is typed by an intersection-bounded variable. get() catches the
        // resulting failure and returns it as a Left instead of throwing.
        Either<ClasslistGeneratorException, Set<Class<?>>> result = new SubTypesWhitelistGenerator(fixtures(Bounded.class)).get();
        assertTrue(result.isLeft());
    }

    @Test
    public void blacklistMainScansTheClasspath() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is swapped so the printed class names can be read. The finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(printed));
        try {
            BlacklistGenerator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the lines are found whatever separator the platform
        // prints.
        List<String> lines = Arrays.asList(printed.toString().split("\\R"));
        assertTrue(lines.contains(Fixtures.Box.class.getName()));
        assertFalse(lines.contains(Fixtures.Base.class.getName()));
    }
}
