/*
 * Empty public class that Api both returns and takes as a parameter.
 */
package it.scan.internal;

public class Internal {}
