/*
 * Empty public interface in package it.external that declares no methods.
 */
package it.external;

public interface UserManager {
}
