package com.atlassian.maven.plugins.aoquerydsl;

import com.mysema.query.sql.codegen.DefaultNamingStrategy;
import com.mysema.query.sql.codegen.OriginalNamingStrategy;

/**
 * Takes the output of the Naming strategy from {@link net.java.ao.atlassian.AtlassianTableNameConverter#getName(Class)}
 * and strips off the prefix before using it do a camel case conversion
 *
 * @see net.java.ao.atlassian.AtlassianTableNameConverter#getName(Class)
 */
public class DropAoPrefixNamingStrategy extends OriginalNamingStrategy {
    /**
     * Only class names use the default camel-case strategy; all other names keep the inherited
     * original behaviour.
     */
    private final DefaultNamingStrategy defaultNamingStrategy;
    private final String aoPrefix;

    public DropAoPrefixNamingStrategy(String aoPrefix) {
        this.aoPrefix = aoPrefix;
        this.defaultNamingStrategy = new DefaultNamingStrategy();
    }

    /**
     * Assumes the table name starts with the prefix, e.g. "AO_ABC_ISSUE" minus "AO_ABC_" leaves
     * "ISSUE". A shorter name throws StringIndexOutOfBoundsException.
     */
    public String getClassName(String tableName) {
        final String minusPrefix = tableName.substring(aoPrefix.length());
        return defaultNamingStrategy.getClassName(minusPrefix);
    }
}
