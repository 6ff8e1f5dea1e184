// stand-in for the annotation of the test
package org.springframework.beans.factory.annotation;

public @interface Autowired { }
