package com.atlassian.bamboo.security.classlist.generator;

import com.atlassian.bamboo.security.classlist.ClasslistGeneratorException;
import com.atlassian.fugue.Either;
import com.atlassian.maven.plugins.utils.ListUtils;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * A whitelist: the classes its generator starts from, walked through the types they use (the
 * superclass and the types of the serialised fields, for classes outside the JDK).
 */
abstract class AbstractWhitelistGenerator implements Supplier<Either<ClasslistGeneratorException, Set<Class<?>>>> {

    /**
     * @throws IllegalArgumentException or ClassCastException for a type that cannot be walked
     */
    protected abstract Collection<Class<?>> startingClasses();

    @Override
    public Either<ClasslistGeneratorException, Set<Class<?>>> get() {
        try {
            return Either.right(walk(startingClasses()));
        } catch (IllegalArgumentException | ClassCastException e) {
            return Either.left(new ClasslistGeneratorException(getClass().getSimpleName() + " failed: " + e.getMessage(), e));
        }
    }

    private static Set<Class<?>> walk(Collection<Class<?>> start) {
        final Set<Class<?>> found = new HashSet<>();
        final Deque<Class<?>> pending = new ArrayDeque<>(start);
        while (!pending.isEmpty()) {
            final Class<?> type = ListUtils.getSimpleTypeFromArray(pending.pop());
            if (type.isPrimitive() || !found.add(type) || type.getClassLoader() == null) {
                continue;
            }
            if (type.getSuperclass() != null) {
                pending.push(type.getSuperclass());
            }
            final Field[] fields;
            try {
                fields = type.getDeclaredFields();
            } catch (LinkageError e) {
                // a field type is not on the scanned classpath: keep the class, without its fields
                continue;
            }
            for (Field field : fields) {
                if (ListUtils.isSerialisedField(field)) {
                    pending.addAll(ListUtils.getTypes(field));
                }
            }
        }
        return found;
    }
}
