/*
 * Empty class used as the parameter type of Service.call.
 */
package it.classlist;

public class Argument {
}
