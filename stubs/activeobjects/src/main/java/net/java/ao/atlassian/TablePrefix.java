/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls.
 */
package net.java.ao.atlassian;

public interface TablePrefix {
    String prepend(String string);
}
