// stand-in for the annotation of the test
package org.springframework.stereotype;

public @interface Component { String value() default ""; }
