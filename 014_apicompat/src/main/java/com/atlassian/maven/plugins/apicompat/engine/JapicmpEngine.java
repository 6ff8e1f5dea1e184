/*
 * process compares the two jars and seeds a worklist with the old jar's in-scope API classes. With
 * traverse on, it follows their references to other classes of the comparison. checkClass then
 * inspects each checked class and its constructors, methods and fields, and small helpers append
 * "ERROR_TYPE element" strings. Suppressions are loaded once in the constructor and filtered out
 * at the end. The scope is mapped once and shared by the seed filter and visible.
 */
package com.atlassian.maven.plugins.apicompat.engine;

import japicmp.cmp.JApiCmpArchive;
import japicmp.cmp.JarArchiveComparator;
import japicmp.cmp.JarArchiveComparatorOptions;
import japicmp.filter.JavadocLikePackageFilter;
import japicmp.model.AbstractModifier;
import japicmp.model.AccessModifier;
import japicmp.model.FinalModifier;
import japicmp.model.JApiBehavior;
import japicmp.model.JApiChangeStatus;
import japicmp.model.JApiClass;
import japicmp.model.JApiConstructor;
import japicmp.model.JApiField;
import japicmp.model.JApiHasChangeStatus;
import japicmp.model.JApiImplementedInterface;
import japicmp.model.JApiMethod;
import japicmp.model.JApiModifier;
import japicmp.util.Optional;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import javassist.CtBehavior;
import javassist.CtClass;

/**
 * Compares the two jars with japicmp. The API is every class of the old jar that the include and
 * exclude package patterns let through and that is visible at the settings' scope; with traverse,
 * the classes of the jars that the API refers to, transitively, are checked too. Each element of
 * a checked class that is visible at the scope in the old version gives one error line per
 * incompatible change: {@code ERROR_TYPE element}, for example
 * {@code METHOD_REMOVED com.example.Api#run(java.lang.String)}. The same line in a suppressions
 * file suppresses that error.
 */
public class JapicmpEngine implements Engine
{
    private final EngineSettings settings;
    /**
     * The settings' scope, mapped to japicmp's AccessModifier. The seed filter and visible both
     * compare old access against it.
     */
    private final AccessModifier scope;
    /**
     * Exact error lines to drop. It is empty when no suppressions file is configured.
     */
    private final Set<String> suppressions;

    public JapicmpEngine(final EngineSettings settings) throws IOException
    {
        this.settings = settings;
        this.scope = EngineUtils.mapFrom(settings.getScope());
        // Suppressions are read once here, and every process call reuses the same set.
        this.suppressions = settings.getSuppressionsFile().isPresent()
                ? new SuppressionsLoader(settings.getLog()).loadSuppressions(settings.getSuppressionsFile().get().toPath())
                : Collections.emptySet();
    }

    @Override
    public @Nonnull List<String> process()
    {
        final JarArchiveComparatorOptions options = new JarArchiveComparatorOptions();
        // Comparing down to PRIVATE keeps every element in japicmp's result. Scope filtering
        // happens here instead, against each element's old access, so narrowing below the scope is
        // still visible.
        options.setAccessModifier(AccessModifier.PRIVATE);
        // Each jar is resolved against its own classpath: the old jar with the old entries, the
        // new jar with the new ones.
        options.setClassPathMode(JarArchiveComparatorOptions.ClassPathMode.TWO_SEPARATE_CLASSPATHS);
        options.setOldClassPath(settings.getOldClasspathEntries());
        options.setNewClassPath(settings.getNewClasspathEntries());
        // Each archive is labelled with its version from the settings.
        final List<JApiClass> compared = new JarArchiveComparator(options).compare(
                new JApiCmpArchive(settings.getOldJar(), settings.getOldVersion()),
                new JApiCmpArchive(settings.getNewJar(), settings.getNewVersion()));

        // Indexes the compared classes by fully qualified name, so names found during traversal
        // can be mapped back to comparison entries.
        final Map<String, JApiClass> classes = new LinkedHashMap<>();
        compared.forEach(c -> classes.put(c.getFullyQualifiedName(), c));

        final Set<JApiClass> checked = new LinkedHashSet<>();
        // Seeds are classes present in the old jar that pass the package filters and were visible
        // at the scope. Classes that exist only in the new jar never start a check.
        final Deque<JApiClass> pending = compared.stream()
                .filter(c -> c.getOldClass().isPresent() && inPackages(c.getOldClass().get())
                        && EngineUtils.isVisible(c.getAccessModifier().getOldModifier(), scope))
                .collect(Collectors.toCollection(ArrayDeque::new));
        while (!pending.isEmpty()) {
            final JApiClass clazz = pending.pop();
            // add returns false for a class already checked, which ends cycles such as two classes
            // referring to each other. Only classes that have an old version are traversed.
            if (checked.add(clazz) && settings.isTraverse() && clazz.getOldClass().isPresent()) {
                // Referenced names outside the comparison, such as JDK types, are not in the map
                // and are ignored.
                for (String referenced : JapiUtils.extractDirectDependencies(clazz)) {
                    if (classes.containsKey(referenced)) {
                        // A referenced class is checked even when the package filters or the scope
                        // would have kept it out of the seeds.
                        pending.push(classes.get(referenced));
                    }
                }
            }
        }

        final List<String> errors = new ArrayList<>();
        // The set keeps first-discovery order, so error lines are grouped by class in that order.
        checked.forEach(clazz -> checkClass(clazz, errors));
        // Suppression is exact string equality with a whole line, for example METHOD_REMOVED
        // it.lib.Api#a().
        return errors.stream().filter(error -> !suppressions.contains(error)).collect(Collectors.toList());
    }

    private boolean inPackages(final CtClass clazz)
    {
        // With no includes, every class is included.
        final boolean included = settings.getIncludes().isEmpty()
                || settings.getIncludes().stream().anyMatch(p -> new JavadocLikePackageFilter(p, false).matches(clazz));
        // Excludes are applied after includes, so an exclude wins over a matching include.
        return included && settings.getExcludes().stream().noneMatch(p -> new JavadocLikePackageFilter(p, false).matches(clazz));
    }

    private void checkClass(final JApiClass clazz, final List<String> errors)
    {
        final String name = clazz.getFullyQualifiedName();
        // A removed class yields only TYPE_REMOVED; its members are not reported one by one.
        if (clazz.getChangeStatus() == JApiChangeStatus.REMOVED) {
            errors.add(error(ErrorType.TYPE_REMOVED, name));
            return;
        }
        // Access narrowing reports an error, for example a public class becoming package-private.
        check(errors, name, clazz.getAccessModifier(), ErrorType.TYPE_SCOPE_REDUCED);
        if (clazz.getFinalModifier().hasChangedFromTo(FinalModifier.NON_FINAL, FinalModifier.FINAL)) {
            errors.add(error(ErrorType.TYPE_FINAL_ADDED, name));
        }
        // An added abstract counts only when the kind of type is unchanged, so a change of kind is
        // reported only as TYPE_TYPE_CHANGED.
        if (clazz.getAbstractModifier().hasChangedFromTo(AbstractModifier.NON_ABSTRACT, AbstractModifier.ABSTRACT)
                && clazz.getClassType().getChangeStatus() == JApiChangeStatus.UNCHANGED) {
            errors.add(error(ErrorType.TYPE_ABSTRACT_ADDED, name));
        }
        // Static gained or lost are both errors.
        if (changed(clazz.getStaticModifier())) {
            errors.add(error(ErrorType.TYPE_STATIC_CHANGED, name));
        }
        if (clazz.getClassType().getChangeStatus() == JApiChangeStatus.MODIFIED) {
            errors.add(error(ErrorType.TYPE_TYPE_CHANGED, name));
        }
        // A missing superclass name counts as empty, so gaining a superclass counts as a change,
        // and so does losing one.
        if (!clazz.getSuperclass().getOldSuperclassName().or("").equals(clazz.getSuperclass().getNewSuperclassName().or(""))) {
            errors.add(error(ErrorType.SUPER_CLASS_CHANGED, name));
        }
        for (JApiImplementedInterface implemented : clazz.getInterfaces()) {
            // Only removed interfaces are errors. The element names the class, then the interface,
            // separated by a space.
            if (implemented.getChangeStatus() == JApiChangeStatus.REMOVED) {
                errors.add(error(ErrorType.TYPE_INTERFACE_CHANGED, name + " " + implemented.getFullyQualifiedName()));
            }
        }
        for (JApiConstructor constructor : clazz.getConstructors()) {
            // Constructors that exist only in the new version have no old access, so visible skips
            // them.
            if (visible(constructor.getAccessModifier())) {
                // The signature comes from the old constructor, for example
                // com.example.Api#<init>(java.lang.String). visible has already required an old
                // modifier.
                final String element = name + "#<init>" + parameters(constructor.getOldConstructor());
                if (removed(constructor)) {
                    errors.add(error(ErrorType.CONSTRUCTOR_REMOVED, element));
                } else {
                    check(errors, element, constructor.getAccessModifier(), ErrorType.CONSTRUCTOR_SCOPE_REDUCED);
                }
            }
        }
        for (JApiMethod method : clazz.getMethods()) {
            if (visible(method.getAccessModifier())) {
                // The parameter list tells overloads apart. With it, a(int) and a(long) produce
                // distinct, separately suppressible lines.
                checkMethod(method, name + "#" + method.getName() + parameters(method.getOldMethod()), errors);
            }
        }
        for (JApiField field : clazz.getFields()) {
            if (visible(field.getAccessModifier())) {
                // Fields carry no parameter list, for example com.example.Api#count.
                checkField(field, name + "#" + field.getName(), errors);
            }
        }
    }

    private void checkMethod(final JApiMethod method, final String element, final List<String> errors)
    {
        // A removed member yields only the removal error. The remaining checks apply only to
        // members present in both versions.
        if (removed(method)) {
            errors.add(error(ErrorType.METHOD_REMOVED, element));
            return;
        }
        check(errors, element, method.getAccessModifier(), ErrorType.METHOD_SCOPE_REDUCED);
        if (method.getFinalModifier().hasChangedFromTo(FinalModifier.NON_FINAL, FinalModifier.FINAL)) {
            errors.add(error(ErrorType.METHOD_FINAL_ADDED, element));
        }
        // Unlike the class check, this one does not depend on any other change.
        if (method.getAbstractModifier().hasChangedFromTo(AbstractModifier.NON_ABSTRACT, AbstractModifier.ABSTRACT)) {
            errors.add(error(ErrorType.METHOD_ABSTRACT_ADDED, element));
        }
        if (changed(method.getStaticModifier())) {
            errors.add(error(ErrorType.METHOD_STATIC_CHANGED, element));
        }
    }

    private void checkField(final JApiField field, final String element, final List<String> errors)
    {
        if (removed(field)) {
            errors.add(error(ErrorType.FIELD_REMOVED, element));
            return;
        }
        check(errors, element, field.getAccessModifier(), ErrorType.FIELD_SCOPE_REDUCED);
        if (field.getFinalModifier().hasChangedFromTo(FinalModifier.NON_FINAL, FinalModifier.FINAL)) {
            errors.add(error(ErrorType.FIELD_FINAL_ADDED, element));
        }
        if (changed(field.getStaticModifier())) {
            errors.add(error(ErrorType.FIELD_STATIC_CHANGED, element));
        }
        // Any change to the field's declared type is reported.
        if (field.getType().hasChanged()) {
            errors.add(error(ErrorType.FIELD_TYPE_CHANGED, element));
        }
    }

    /** The element existed in the old version and is visible at the scope there. */
    private boolean visible(final JApiModifier<AccessModifier> access)
    {
        // An element present only in the new version has no old modifier and is skipped.
        // Otherwise, its old access is compared with the scope.
        return access.getOldModifier().isPresent() && EngineUtils.isVisible(access.getOldModifier(), scope);
    }

    private static boolean removed(final JApiHasChangeStatus element)
    {
        return element.getChangeStatus() == JApiChangeStatus.REMOVED;
    }

    /** Adds an error when the new access is narrower than the old one. */
    private static void check(final List<String> errors, final String element,
                              final JApiModifier<AccessModifier> access, final ErrorType type)
    {
        // isVisible is reused with the old access standing in for the scope: new access not
        // visible at the old level is narrower. A removed element has no new modifier and is
        // skipped.
        if (access.getNewModifier().isPresent() && !EngineUtils.isVisible(access.getNewModifier(), access.getOldModifier())) {
            errors.add(error(type, element));
        }
    }

    private static boolean changed(final JApiModifier<?> modifier)
    {
        // Both sides must be present, so elements that were added or removed are never flagged
        // here.
        return modifier.getOldModifier().isPresent() && modifier.getNewModifier().isPresent()
                && !modifier.getOldModifier().get().equals(modifier.getNewModifier().get());
    }

    private static String parameters(final Optional<? extends CtBehavior> behavior)
    {
        // behavior.get() requires an old constructor or method. Callers reach this only for
        // elements that visible accepted, that is, ones with an old access modifier.
        return "(" + JapiUtils.extractParameterTypes(behavior.get()).collect(Collectors.joining(",")) + ")";
    }

    private static String error(final ErrorType type, final String element)
    {
        // The error type's string form, a space, then the element. This is the exact line that
        // suppressions are matched against.
        return type + " " + element;
    }
}
