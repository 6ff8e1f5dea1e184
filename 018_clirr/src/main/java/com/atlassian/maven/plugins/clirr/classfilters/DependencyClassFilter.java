package com.atlassian.maven.plugins.clirr.classfilters;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.clirr.core.ClassFilter;
import net.sf.clirr.core.spi.JavaType;
import net.sf.clirr.core.spi.Method;

import org.apache.bcel.classfile.JavaClass;

/**
 * This optional filter allows you to skip Clirr processing of certain classes.
 * It scans all classes that you include for those classes that they depend on (for return
 * types on methods and for method arguments) and recursively generates a list containing all dependent classes.
 * You can then choose to include only this subset of classes
 * in your API comparison. Use this filter to ignore parts of your code base that you do not currently expose.
 */
public class DependencyClassFilter implements ClassFilter
{
    /**
     * Qualified names of selected classes. Filled during construction, then only read.
     */
    private Set<String> dependantClasses = new HashSet<String>();

    /**
    * Create a new JavaClass filter matching only the included classes and the classes they depend on.
    *
    * @param includes          the qualified classes to include (packages or classes)
    * @param excludes          the qualified classes to exclude (packages or classes)
    * @param directlyIncludedClasses all classes directly included/excluded with above parameters
    * @param allArtifactClasses All classes from artifact and all its dependencies
    */
    public DependencyClassFilter(final String includes[], final String excludes[],
            Set<JavaType> directlyIncludedClasses, Set<JavaType> allArtifactClasses)
    {
        buildClassSet(directlyIncludedClasses, allArtifactClasses);
    }

    /**
     * Breadth-first closure over method signatures. Each round adds artifact classes that the
     * previous round's methods return or take and that are not yet selected. A round that finds
     * nothing new ends the loop, so cycles terminate.
     */
    void buildClassSet(Set<JavaType> directlyIncludedClasses,
            Set<JavaType> allArtifactClasses)
    {
        final Function<JavaType, String> getName = new Function<JavaType, String>()
        {
            @Override
            public String apply(final JavaType input)
            {
                return input.getName();
            }
        };

        dependantClasses.addAll(Collections2.transform(directlyIncludedClasses, getName));

        // uniqueIndex throws if two artifact classes share a name.
        final Map<String, JavaType> classNameToJavaClass = Maps.uniqueIndex(allArtifactClasses, getName);

        Set<? extends JavaType> currentDependentClasses = directlyIncludedClasses;
        while (!currentDependentClasses.isEmpty())
        {
            // Dependents are found before this round's names are added. getDependents skips names
            // already selected, so each round holds only new classes.
            currentDependentClasses = getDependents(currentDependentClasses, classNameToJavaClass);
            dependantClasses.addAll(Collections2.transform(currentDependentClasses, getName));
        }
    }

    Set<JavaType> getDependents(Set<? extends JavaType> includedClasses, Map<String, JavaType> classNameToJavaClass)
    {
        Set<JavaType> currentDependantClasses = new HashSet<JavaType>();

        for (JavaType javaClass : includedClasses)
        {
            for (Method method : javaClass.getMethods())
            {
                List<JavaType> methodDependentTypes = new ArrayList<JavaType>();
                methodDependentTypes.add(method.getReturnType());
                methodDependentTypes.addAll(Arrays.asList(method.getArgumentTypes()));
                for (JavaType type : methodDependentTypes)
                {
                    // Only return and argument types are followed, not fields or supertypes. Types
                    // absent from the artifact map are dropped and not traversed further.
                    if (!type.isPrimitive())
                    {
                        final String className = type.getName();
                        if (!dependantClasses.contains(className) && classNameToJavaClass.containsKey(className))
                        {
                            currentDependantClasses.add(classNameToJavaClass.get(className));
                        }
                    }
                }
            }
        }
        return currentDependantClasses;
    }

    /**
     * Selection is by exact qualified name.
     */
    public boolean isSelected(JavaClass clazz)
    {
        return dependantClasses.contains(clazz.getClassName());
    }
}
