/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls. The {@link net.java.ao.schema.Table} value of an entity, else its simple name, in upper-case
 * underscore form with the prefix prepended: {@code AO_ABC_} and {@code IssueLink} give
 * {@code AO_ABC_ISSUE_LINK}.
 */
package net.java.ao.atlassian;

import net.java.ao.RawEntity;
import net.java.ao.schema.Case;
import net.java.ao.schema.Table;
import net.java.ao.schema.TableNameConverter;

public class AtlassianTableNameConverter implements TableNameConverter {
    private final TablePrefix prefix;

    public AtlassianTableNameConverter(TablePrefix prefix) {
        this.prefix = prefix;
    }

    @Override
    public String getName(Class<? extends RawEntity<?>> clazz) {
        final Table table = clazz.getAnnotation(Table.class);
        return prefix.prepend(Case.underscore(table != null ? table.value() : clazz.getSimpleName(), Case.UPPER));
    }
}
