/*
 * Public class with only an empty no-argument constructor and no state.
 */
package it.spring;

public class SpringHelper {
    public SpringHelper() {
    }
}
