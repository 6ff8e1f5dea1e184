/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls. The type of an entity: an interface whose getters are its columns.
 */
package net.java.ao;

public interface RawEntity<T> {
}
