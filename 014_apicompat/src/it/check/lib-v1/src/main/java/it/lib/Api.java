/*
 * Public a, b and c; the other Api drops a and hides b.
 */
package it.lib;

public class Api {
    public void a() {}
    public void b() {}
    public void c() {}
}
