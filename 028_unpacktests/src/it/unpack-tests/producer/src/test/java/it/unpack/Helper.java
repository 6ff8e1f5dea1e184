/*
 * Test-source helper whose value 42 the exported test asserts.
 */
package it.unpack;

public class Helper {
    public static int answer() { return 42; }
}
