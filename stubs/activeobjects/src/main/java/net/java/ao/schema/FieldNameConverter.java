/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls.
 */
package net.java.ao.schema;

import java.lang.reflect.Method;

public interface FieldNameConverter {
    /** The column name of a getter. */
    String getName(Method method);
}
