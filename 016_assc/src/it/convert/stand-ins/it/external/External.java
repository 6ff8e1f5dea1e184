/*
 * Empty public class in package it.external that declares no members.
 */
package it.external;

public class External {
}
