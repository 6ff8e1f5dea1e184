/*
 * Removes a, makes b package-private, keeps c public, adds public d.
 */
package it.lib;

public class Api {
    void b() {}
    public void c() {}
    public void d() {}
}
