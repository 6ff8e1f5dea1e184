// stand-in for the annotation of the test
package com.atlassian.plugin.spring.scanner.annotation.export;

public @interface ExportAsService { Class<?>[] value() default {}; }
