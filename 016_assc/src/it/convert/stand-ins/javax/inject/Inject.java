// stand-in for the annotation of the test
package javax.inject;

public @interface Inject { }
