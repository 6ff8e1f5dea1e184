/*
 * Class with one String field, held in a list by Holder.
 */
package it.classlist;

public class Item {
    private String name;
}
