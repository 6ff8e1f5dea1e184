/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls. Starts the builder of an {@link net.java.ao.EntityManager}.
 */
package net.java.ao.builder;

public final class EntityManagerBuilder {
    private EntityManagerBuilder() {
    }

    public static EntityManagerBuilderWithDatabaseProperties url(String url) {
        return new EntityManagerBuilderWithDatabaseProperties(url);
    }
}
