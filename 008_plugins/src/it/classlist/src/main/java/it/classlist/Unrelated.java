/*
 * Empty class referenced only by the transient cache field of Holder.
 */
package it.classlist;

public class Unrelated {
}
