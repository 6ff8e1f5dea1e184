/*
 * Empty class used as the return type of Service.call.
 */
package it.classlist;

public class Result {
}
