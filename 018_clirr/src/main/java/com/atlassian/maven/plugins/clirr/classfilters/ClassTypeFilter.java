/*
 * Decides whether a Clirr JavaType passes, based on a set of type categories given by name; the
 * categories are checked in order and any one that holds accepts the type.
 */
package com.atlassian.maven.plugins.clirr.classfilters;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.sf.clirr.core.spi.JavaType;

/**
 * Filter to select class types based on configuration input.
 * 
 */
public class ClassTypeFilter implements Predicate<JavaType>
{
    /*
     * List of all available class types which can be checked against the filter.
     */
    public enum ClassType
    {
        INTERFACE,
        CLASS,
        NOINTERFACE_CLASS,
        ALL;
    }
    
    private final EnumSet classTypes;
    
    /**
     * Each name must be an exact ClassType constant, else valueOf throws IllegalArgumentException;
     * an empty array makes EnumSet.copyOf throw as well.
     */
    public ClassTypeFilter(String[] types)
    {
        final List<ClassType> classTypes = new ArrayList<ClassType>();
        for (String type : types)
            classTypes.add(ClassType.valueOf(type));
        this.classTypes = EnumSet.copyOf(classTypes);
    }
    
    /*
     * (non-Javadoc)
     * @see com.google.common.base.Predicate#apply(java.lang.Object)
     */
    public boolean apply(JavaType clazz)
    {
        // Example: with {INTERFACE, NOINTERFACE_CLASS}, interfaces pass, a class with no
        // interfaces passes, and a class whose getAllInterfaces is non-empty is rejected. With
        // CLASS present, NOINTERFACE_CLASS adds nothing.
        if (classTypes.contains(ClassType.ALL))
        {
            return true;
        }
        else if (classTypes.contains(ClassType.INTERFACE) && clazz.isInterface())
        {
            return true;
        }
        else if (classTypes.contains(ClassType.CLASS) && !clazz.isInterface())
        {
            return true;
        }
        else if (classTypes.contains(ClassType.NOINTERFACE_CLASS) && !clazz.isInterface()
                && clazz.getAllInterfaces().length == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
