/*
 * Serializable class with Class and List of Item fields, plus a transient Unrelated.
 */
package it.classlist;

import java.io.Serializable;
import java.util.List;

public class Holder implements Serializable {
    private Class<?> type;
    private List<Item> items;
    private transient Unrelated cache;
}
