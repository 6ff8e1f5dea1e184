/*
 * Greets by prefixing "Hello " to the name, then decorating the result with the
 * constructor-supplied Helper.
 */
package it.assc.impl;

import it.assc.api.Greeter;

public class DefaultGreeter implements Greeter {
    private final Helper helper;

    public DefaultGreeter(Helper helper) {
        this.helper = helper;
    }

    public String greet(String name) {
        return helper.decorate("Hello " + name);
    }
}
