/*
 * Builds a class loader from the project's output directories and its compile and test classpaths,
 * then loads each class whose package fully matches the scanned pattern. It flags every method
 * whose return or parameter types sit in a package matching the banned pattern, unless the method
 * or its class is deprecated. The flagged methods become a JUnit-style XML report, with one
 * failing test case per method, and are then logged. The patterns are compiled at the start of
 * execute and read later by consumesBannedPackages, so they must be set before the scan stream
 * runs.
 */
package com.atlassian.maven.plugins;

import com.atlassian.maven.plugins.junit.Failure;
import com.atlassian.maven.plugins.junit.TestCase;
import com.atlassian.maven.plugins.junit.TestSuite;
import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Test dependencies must be resolved first, because the scan loads classes from the full compile
 * and test classpaths.
 */
@Mojo(
        name = "scan",
        defaultPhase = LifecyclePhase.COMPILE,
        requiresDependencyResolution = ResolutionScope.TEST,
        threadSafe = true
)
public class BannedPackagesMojo
        extends AbstractMojo {
    @Parameter(
            defaultValue = "${project}",
            required = true,
            readonly = true
    )
    private MavenProject project;
    /**
     * Regular expression that must match a whole package name. For example "com\\.example\\..*"
     * matches "com.example.api" but not "com.example", because there is no dot after "example".
     */
    @Parameter(
            property = "scanned",
            required = true,
            readonly = true
    )
    private String scanned;
    /**
     * Matched in full against the package names of method return and parameter types, in the same
     * way as scanned.
     */
    @Parameter(
            property = "banned",
            required = true,
            readonly = true
    )
    private String banned;
    @Parameter(
            property = "excludeArtifacts",
            readonly = true
    )
    private Set<String> excludeArtifacts;
    @Parameter(
            property = "includeArtifacts",
            readonly = true
    )
    private Set<String> includeArtifacts;
    /**
     * Defaults to false, so violations are only logged as warnings unless this is set.
     */
    @Parameter(property = "failOnViolation")
    private boolean failOnViolation;

    /**
     * Kept in fields so the stream lambdas and consumesBannedPackages can share the compiled
     * patterns from a single execution.
     */
    private Pattern scannedPattern;
    private Pattern bannedPattern;

    public void execute() throws MojoFailureException {
        try {
            // A pom-packaged project has no classes to scan, so it is skipped along with excluded
            // artifacts.
            if ("pom".equals(project.getPackaging()) || isExcludedArtifact(project.getArtifactId())) {
                return;
            }
            scannedPattern = Pattern.compile(scanned);
            bannedPattern = Pattern.compile(banned);

            final URLClassLoader classLoader = resolveProjectClassLoader();
            final Set<Method> methods;
            try {
                // Guava ClassPath scans the URLs of this loader and its parent loaders, so
                // dependency classes are candidates too. Filtering on package before loading means
                // only matching classes are ever loaded.
                methods = ClassPath.from(classLoader).getAllClasses().stream()
                        .filter(classInfo -> scannedPattern.matcher(classInfo.getPackageName()).matches())
                        .map(classInfo -> {
                            getLog().debug(String.format("loading : %s", classInfo.getName()));
                            // A class that fails to load comes back as null and is dropped by the
                            // nonNull filter that follows.
                            return resolveClass(classInfo);
                        })
                        .filter(Objects::nonNull)
                        .filter(type -> !type.isAnnotationPresent(Deprecated.class))
                        .flatMap(type -> Arrays.stream(resolveMethods(type)))
                        .filter(method -> !method.isAnnotationPresent(Deprecated.class))
                        .filter(this::consumesBannedPackages)
                        .collect(Collectors.toSet());
            } finally {
                // Both loaders are closed in finally, even if the scan throws, after the Method
                // objects have already been collected. The cast relies on the parent being the
                // inner URLClassLoader that resolveProjectClassLoader creates.
                classLoader.close();
                ((URLClassLoader) classLoader.getParent()).close();
            }

            final File target = new File(project.getBasedir(), "target");
            // Creates the directory if it is not there yet, so the marshaller has somewhere to
            // write the report.
            target.mkdirs();
            final File output = new File(target, "banned-packages-junit.xml");

            // Each method becomes a test case named after its declaring class and method name, and
            // its failure message is the banned pattern text. Overloads give separate cases with
            // the same name. An empty set still writes a suite with no test cases.
            final TestSuite testSuite = new TestSuite(project.getName(), methods.stream().map(method -> new TestCase(method.getDeclaringClass().getName(), method.getName(), new Failure(banned))).collect(Collectors.toList()));
            final JAXBContext context = JAXBContext.newInstance(TestSuite.class);
            final Marshaller marshaller = context.createMarshaller();

            marshaller.marshal(testSuite, output);

            // For example, with failOnViolation false and three flagged methods, three warnings
            // are logged and the build passes. With the flag true and an empty set, nothing is
            // logged.
            if (failOnViolation && !methods.isEmpty()) {
                methods.forEach(method -> getLog().error(method.toString()));
                throw new MojoFailureException("Banned Packages in use : " + methods);
            } else {
                methods.forEach(method -> getLog().warn(method.toString()));
            }
        } catch (IOException | DependencyResolutionRequiredException | JAXBException exception) {
            // Checked failures from class path resolution, I/O or marshalling are wrapped so that
            // Maven reports them as a build failure.
            throw new MojoFailureException(exception.getMessage(), exception);
        }

    }

    /**
     * Throwable is caught because loading can raise linkage errors when a class's own dependencies
     * are absent, and one bad class should not stop the scan.
     */
    private Class<?> resolveClass(ClassPath.ClassInfo classInfo) {
        try {
            return classInfo.load();
        } catch (Throwable exception) {
            getLog().warn(exception);
            return null;
        }
    }

    /**
     * Resolving declared signatures can also throw linkage errors. An empty array makes that class
     * contribute nothing. Inherited methods are not included.
     */
    private Method[] resolveMethods(Class<?> type) {
        try {
            return type.getDeclaredMethods();
        } catch (Throwable exception) {
            getLog().warn(exception);
            return new Method[0];
        }
    }

    /**
     * && binds tighter than ||. With exclude {a} and include {b}, "a" and "d" are skipped and "b"
     * is scanned. With include null or empty, only ids in exclude are skipped.
     */
    private boolean isExcludedArtifact(String artifactId) {
        return excludeArtifacts != null && excludeArtifacts.contains(artifactId)
                || includeArtifacts != null && !includeArtifacts.isEmpty() && !includeArtifacts.contains(artifactId);
    }

    private boolean consumesBannedPackages(Method method) {
        // Only return and parameter types are checked, arrays by their element type. Primitive and
        // void types have no package and are filtered out.
        return Stream.concat(Stream.of(method.getReturnType()), Arrays.stream(method.getParameterTypes())).map(BannedPackagesMojo::elementType).map(Class::getPackage).filter(Objects::nonNull).map(Package::getName).anyMatch(name -> bannedPattern.matcher(name).matches());
    }

    private static Class<?> elementType(Class<?> type) {
        // Recurses through nested arrays, so String[][] resolves to String.
        return type.isArray() ? elementType(type.getComponentType()) : type;
    }

    // resolve project classpath, including tests and output directories, into a classloader
    private URLClassLoader resolveProjectClassLoader()
            throws MalformedURLException, DependencyResolutionRequiredException {
        // Insertion order is kept, and an element that appears on both the compile and test lists
        // is added only once.
        final Set<URL> urls = new LinkedHashSet<URL>();
        for (final String element : project.getCompileClasspathElements()) {
            urls.add(new File(element).toURI().toURL());
        }
        for (final String element : project.getTestClasspathElements()) {
            urls.add(new File(element).toURI().toURL());
        }
        // The output directories sit in the outer loader, and the classpath elements sit in its
        // parent, which in turn delegates to the plugin's own loader. Parent-first delegation asks
        // the classpath loader before the output directories.
        return new URLClassLoader(
                new URL[]{
                    new File(project.getBuild().getOutputDirectory()).toURI().toURL(),
                    new File(project.getBuild().getTestOutputDirectory()).toURI().toURL()
                },
                new URLClassLoader(urls.toArray(new URL[]{}), BannedPackagesMojo.class.getClassLoader())
        );
    }
}
