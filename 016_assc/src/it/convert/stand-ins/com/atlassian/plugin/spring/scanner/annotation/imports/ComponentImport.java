// stand-in for the annotation of the test
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport { String value() default ""; }
