/*
 * Wraps text in asterisks, for example "Hello x" becomes "*Hello x*".
 */
package it.assc.impl;

public class Helper {
    public String decorate(String text) {
        return "*" + text + "*";
    }
}
