/*
 * Checks the compatibility engine by compiling small Java sources at test time into an old and a
 * new jar, comparing the two with JapicmpEngine, and asserting on the exact list of error strings
 * it returns. Each test builds both jars with jar, wraps them in EngineSettings through settings,
 * and runs compare. Each error string has the form "KIND type#member(params)". The tests cover
 * scope filtering, every kind of incompatible change, the suppression file, and traversal from
 * included packages into the types the API reaches.
 */
package com.atlassian.maven.plugins.apicompat.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JapicmpEngineTest {
    /**
     * Gives each test a fresh temporary root that is deleted afterwards. Because newFolder fails
     * on an existing folder, one test must not call jar twice with the same name.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Compiles "path=source" pairs into a jar. */
    private File jar(String name, String... sources) throws IOException {
        Path src = temp.newFolder(name + "-src").toPath();
        Path classes = temp.newFolder(name + "-classes").toPath();
        List<String> args = new ArrayList<>(Arrays.asList("-d", classes.toString()));
        for (String source : sources) {
            // The split limit of 2 keeps any later "=" inside the code. For example, "public final
            // int count = 1" stays whole, and the path is only the text before the first "=", such
            // as "p/Api.java".
            String[] pathAndCode = source.split("=", 2);
            Path file = src.resolve(pathAndCode[0]);
            // Creates the package folder, such as "p", so the write that follows does not fail.
            Files.createDirectories(file.getParent());
            Files.write(file, pathAndCode[1].getBytes(StandardCharsets.UTF_8));
            args.add(file.toString());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams make javac use the standard streams. A non-zero result means a compile
        // error, which fails the test here before any comparison runs.
        assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
        File jar = new File(temp.getRoot(), name + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()));
             Stream<Path> files = Files.walk(classes)) {
            // The walk also yields directories, so only the compiled class files become entries.
            // Collecting to a list lets the loop body throw IOException.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the classes root and always use '/', for example
                // "p/Api.class", whatever the platform separator is.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
        }
        return jar;
    }

    private EngineSettings settings(File oldJar, File newJar, EngineSettings.Scope scope, boolean traverse) {
        // The old jar is labelled "1.0" and the new jar "2.0". The traverse flag comes last.
        return new EngineSettings(new SystemStreamLog(), scope, oldJar, "1.0", newJar, "2.0", traverse);
    }

    private List<String> compare(EngineSettings settings) throws IOException {
        return new JapicmpEngine(settings).process();
    }

    @Test
    public void onlyElementsVisibleAtTheScopeCount() throws IOException {
        // The old class has one public, one protected, one package-private and one private method.
        // The new class has none.
        File oldJar = jar("old", "p/Api.java=package p; public class Api { public void a() {} protected void b() {} void c() {} private void d() {} }");
        File newJar = jar("new", "p/Api.java=package p; public class Api { }");
        // At PROTECTED scope only a() and b() are reported, in that order. The package-private c()
        // and the private d() never count.
        assertEquals(Arrays.asList("METHOD_REMOVED p.Api#a()", "METHOD_REMOVED p.Api#b()"),
                compare(settings(oldJar, newJar, EngineSettings.Scope.PROTECTED, false)));
        // PUBLIC scope also drops the protected b().
        assertEquals(Arrays.asList("METHOD_REMOVED p.Api#a()"),
                compare(settings(oldJar, newJar, EngineSettings.Scope.PUBLIC, false)));
    }

    @Test
    public void eachKindOfIncompatibleChange() throws IOException {
        // Base and Marker are identical in both jars, so they must produce no errors of their own.
        // Api gathers most of the member changes.
        File oldJar = jar("old",
                "p/Base.java=package p; public class Base { }",
                "p/Marker.java=package p; public interface Marker { }",
                "p/Api.java=package p; public class Api extends Base implements Marker {"
                        + " public Api(int i) {} public Api() {}"
                        + " public String name; public int count; public int limit; public static int shared; protected int scoped;"
                        + " public void run(String s, int[] n) {} public void open() {} public void close() {} public void scope() {} public void twice() {} }",
                "p/Gone.java=package p; public class Gone { }",
                "p/Shape.java=package p; public class Shape { }",
                "p/Plain.java=package p; public class Plain { }",
                "p/Hidden.java=package p; public class Hidden { }");
        File newJar = jar("new",
                "p/Base.java=package p; public class Base { }",
                "p/Marker.java=package p; public interface Marker { }",
                "p/Api.java=package p; public abstract class Api {"
                        + " public Api() {}"
                        + " public Object name; public final int count = 1; public static int limit; public int shared; int scoped;"
                        + " public final void open() {} public abstract void close(); protected void scope() {} public static void twice() {} }",
                "p/Shape.java=package p; public interface Shape { }",
                "p/Plain.java=package p; public final class Plain { }",
                "p/Hidden.java=package p; class Hidden { }");
        // PROTECTED scope is needed so that the protected field scoped becoming package-private is
        // reported.
        List<String> errors = compare(settings(oldJar, newJar, EngineSettings.Scope.PROTECTED, false));
        // Some changes cause a second error. Api no longer extends Base or implements Marker, so
        // the lost interface p.Marker is named. Shape turning into an interface also removes its
        // implicit constructor. Hidden becoming package-private makes its implicit constructor
        // package-private as well.
        for (String expected : Arrays.asList(
                "CONSTRUCTOR_REMOVED p.Api#<init>(int)",
                "FIELD_FINAL_ADDED p.Api#count",
                "TYPE_ABSTRACT_ADDED p.Api",
                "SUPER_CLASS_CHANGED p.Api",
                "TYPE_INTERFACE_CHANGED p.Api p.Marker",
                "FIELD_TYPE_CHANGED p.Api#name",
                "FIELD_STATIC_CHANGED p.Api#limit",
                "FIELD_STATIC_CHANGED p.Api#shared",
                "FIELD_SCOPE_REDUCED p.Api#scoped",
                "METHOD_REMOVED p.Api#run(java.lang.String,int[])",
                "METHOD_FINAL_ADDED p.Api#open()",
                "METHOD_ABSTRACT_ADDED p.Api#close()",
                "METHOD_SCOPE_REDUCED p.Api#scope()",
                "METHOD_STATIC_CHANGED p.Api#twice()",
                "TYPE_REMOVED p.Gone",
                "TYPE_TYPE_CHANGED p.Shape",
                "TYPE_FINAL_ADDED p.Plain",
                "TYPE_SCOPE_REDUCED p.Hidden",
                "CONSTRUCTOR_SCOPE_REDUCED p.Hidden#<init>()",
                "CONSTRUCTOR_REMOVED p.Shape#<init>()")) {
            // contains makes the order of errors irrelevant. The message shows the full list if an
            // expected error is missing.
            assertTrue(expected + " in " + errors, errors.contains(expected));
        }
        // The 20 expected strings are distinct, so this size check together with the contains
        // checks proves that no unexpected error appears.
        assertEquals(errors.toString(), 20, errors.size());
    }

    @Test
    public void aSuppressedLineDropsExactlyThatError() throws IOException {
        File oldJar = jar("old", "p/Api.java=package p; public class Api { public void a() {} public void b() {} }");
        File newJar = jar("new", "p/Api.java=package p; public class Api { }");
        File suppressions = temp.newFile("suppressions.txt");
        // The expected result shows the file rules: the "#" line and the blank line are ignored,
        // and surrounding spaces are trimmed. A line must match a whole error, so "METHOD_REMOVED
        // p.Api#b" without "()" suppresses nothing.
        Files.write(suppressions.toPath(), Arrays.asList("# known", "", "  METHOD_REMOVED p.Api#a()  ", "METHOD_REMOVED p.Api#b"));
        EngineSettings settings = settings(oldJar, newJar, EngineSettings.Scope.PUBLIC, false);
        // Suppressions are set on the settings after they are constructed, before compare runs.
        settings.setSuppressionsFile(suppressions);
        assertEquals(Arrays.asList("METHOD_REMOVED p.Api#b()"), compare(settings));
    }

    @Test
    public void traverseChecksTheTypesTheApiReaches() throws IOException {
        // Api and Thing are unchanged. Part and Other both lose use() in the new jar.
        File oldJar = jar("old",
                "api/Api.java=package api; public class Api { public impl.Thing thing() { return null; } }",
                "impl/Thing.java=package impl; public class Thing { public impl.Part part() { return null; } }",
                "impl/Part.java=package impl; public class Part { public void use() {} }",
                "impl/Other.java=package impl; public class Other { public void use() {} }");
        File newJar = jar("new",
                "api/Api.java=package api; public class Api { public impl.Thing thing() { return null; } }",
                "impl/Thing.java=package impl; public class Thing { public impl.Part part() { return null; } }",
                "impl/Part.java=package impl; public class Part { }",
                "impl/Other.java=package impl; public class Other { }");
        EngineSettings flat = settings(oldJar, newJar, EngineSettings.Scope.PUBLIC, false);
        flat.addInclude("api");
        // With only "api" included and no traversal, nothing in impl is checked, so no errors
        // appear.
        assertEquals(Arrays.asList(), compare(flat));
        EngineSettings traversed = settings(oldJar, newJar, EngineSettings.Scope.PUBLIC, true);
        traversed.addInclude("api");
        // Traversal follows Api.thing() to Thing and then Thing.part() to Part, so Part's removal
        // is reported two steps away. Other is never reached from api, so its removed use() stays
        // silent.
        assertEquals(Arrays.asList("METHOD_REMOVED impl.Part#use()"), compare(traversed));
    }
}
