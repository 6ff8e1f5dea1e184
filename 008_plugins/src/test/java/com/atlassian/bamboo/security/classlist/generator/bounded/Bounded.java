/*
 * Serializable class whose one field's type is a variable bounded by Number and Comparable.
 */
package com.atlassian.bamboo.security.classlist.generator.bounded;

import java.io.Serializable;

public class Bounded<T extends Number & Comparable<T>> implements Serializable {
    private T value;
}
