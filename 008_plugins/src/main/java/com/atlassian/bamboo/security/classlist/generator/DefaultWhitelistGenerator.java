/*
 * Seeds the shared whitelist walk with a fixed list of JDK classes. The walk adds each class to
 * its result before it checks the class loader. JDK classes are loaded by the bootstrap loader and
 * so report a null loader, which makes the walk skip their superclasses and fields. The result is
 * therefore exactly this list.
 */
package com.atlassian.bamboo.security.classlist.generator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The classes that are always allowed: strings, boxed primitives, numbers, dates and the common
 * collections.
 */
public class DefaultWhitelistGenerator extends AbstractWhitelistGenerator {
    @Override
    protected Collection<Class<?>> startingClasses() {
        // Arrays.asList returns a fixed-size list. The walk only copies it into its own deque, so
        // the list is never changed.
        return Arrays.asList(String.class, Boolean.class, Byte.class, Character.class, Short.class, Integer.class,
                Long.class, Float.class, Double.class, Number.class, BigInteger.class, BigDecimal.class, Enum.class,
                Date.class, Locale.class, UUID.class, URI.class, URL.class,
                ArrayList.class, LinkedList.class, HashSet.class, LinkedHashSet.class, TreeSet.class,
                HashMap.class, LinkedHashMap.class, TreeMap.class);
    }
}
