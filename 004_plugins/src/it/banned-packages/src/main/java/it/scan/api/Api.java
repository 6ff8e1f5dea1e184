/*
 * Public methods that return or accept Internal, one of them deprecated; clean uses only String.
 */
package it.scan.api;

import it.scan.internal.Internal;

public class Api {
    public Internal create() { return new Internal(); }
    public void use(Internal internal) {}
    @Deprecated
    public void old(Internal internal) {}
    public String clean(String s) { return s; }
}
