/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls. A getter's property name in underscore form: {@code getIssueKey} gives {@code ISSUE_KEY},
 * a getter of another entity its id column, {@code getProject} gives {@code PROJECT_ID}.
 */
package net.java.ao.schema;

import java.lang.reflect.Method;

import net.java.ao.RawEntity;

public class UnderscoreFieldNameConverter implements FieldNameConverter {
    private final Case nameCase;

    public UnderscoreFieldNameConverter(Case nameCase) {
        this.nameCase = nameCase;
    }

    @Override
    public String getName(Method method) {
        final String name = method.getName().replaceFirst("^(get|is)", "");
        final String suffix = RawEntity.class.isAssignableFrom(method.getReturnType()) ? "ID" : "";
        return Case.underscore(name + suffix, nameCase);
    }
}
