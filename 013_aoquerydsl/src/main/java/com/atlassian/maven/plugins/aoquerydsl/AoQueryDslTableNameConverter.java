package com.atlassian.maven.plugins.aoquerydsl;

import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.schema.TableNameConverter;

/**
 * Determines the table naming policy for Active Objects (AO)
 * by delegating to {@link net.java.ao.atlassian.AtlassianTableNameConverter} with the given AO prefix.
 *
 * @see net.java.ao.atlassian.AtlassianTableNameConverter
 */
public class AoQueryDslTableNameConverter implements TableNameConverter {

    /**
     * Table names come from the Atlassian converter; this class only supplies the prefix.
     */
    private final TableNameConverter delegate;

    public AoQueryDslTableNameConverter(String aoPrefix) {
        this.delegate = new AtlassianTableNameConverter(new AOTablePrefix(aoPrefix));
    }

    @Override
    public String getName(Class<? extends RawEntity<?>> clazz) {
        return delegate.getName(clazz);
    }

    //Prepends the AO prefix to table names
    public static final class AOTablePrefix implements TablePrefix {
        private final String aoPrefix;

        public AOTablePrefix(String aoPrefix) {
            this.aoPrefix = aoPrefix;
        }

        /**
         * No separator is inserted, e.g. "AO_ABC_" + "ISSUE" gives "AO_ABC_ISSUE".
         */
        @Override
        public String prepend(String string) {
            return aoPrefix + string;
        }
    }

}
