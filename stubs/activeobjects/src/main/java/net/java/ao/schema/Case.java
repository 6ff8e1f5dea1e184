/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls.
 */
package net.java.ao.schema;

import java.util.Locale;

public enum Case {
    UPPER, LOWER;

    String apply(String name) {
        return this == UPPER ? name.toUpperCase(Locale.ENGLISH) : name.toLowerCase(Locale.ENGLISH);
    }

    /** {@code issueKey} or {@code IssueKey} to {@code ISSUE_KEY}, {@code projectID} to {@code PROJECT_ID}. */
    public static String underscore(String camelCase, Case nameCase) {
        return nameCase.apply(camelCase.replaceAll("([a-z\\d])([A-Z])", "$1_$2").replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2"));
    }
}
