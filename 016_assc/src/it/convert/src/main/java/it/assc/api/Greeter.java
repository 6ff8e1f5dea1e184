/*
 * Single-method interface that turns a name into a greeting string.
 */
package it.assc.api;

public interface Greeter {
    String greet(String name);
}
