/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls. The database and naming settings of an {@link EntityManager}.
 */
package net.java.ao.builder;

import net.java.ao.EntityManager;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.TableNameConverter;

public class EntityManagerBuilderWithDatabaseProperties {
    private final String url;
    private String username;
    private String password;
    private String schema;
    private TableNameConverter tableNameConverter;
    private FieldNameConverter fieldNameConverter;

    EntityManagerBuilderWithDatabaseProperties(String url) {
        this.url = url;
    }

    public EntityManagerBuilderWithDatabaseProperties username(String username) {
        this.username = username;
        return this;
    }

    public EntityManagerBuilderWithDatabaseProperties password(String password) {
        this.password = password;
        return this;
    }

    public EntityManagerBuilderWithDatabaseProperties schema(String schema) {
        this.schema = schema;
        return this;
    }

    /** Names the JDBC driver after the URL, through the drivers on the class path. */
    public EntityManagerBuilderWithDatabaseProperties auto() {
        return this;
    }

    public EntityManagerBuilderWithDatabaseProperties tableNameConverter(TableNameConverter converter) {
        this.tableNameConverter = converter;
        return this;
    }

    public EntityManagerBuilderWithDatabaseProperties fieldNameConverter(FieldNameConverter converter) {
        this.fieldNameConverter = converter;
        return this;
    }

    public EntityManager build() {
        return new EntityManager(url, username, password, schema, tableNameConverter, fieldNameConverter);
    }
}
