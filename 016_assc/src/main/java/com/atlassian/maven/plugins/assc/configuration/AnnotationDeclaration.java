package com.atlassian.maven.plugins.assc.configuration;

/**
 * Representation of the annotation as used by ASSC
 * <p/>
 * ASSC uses two annotations
 * 1. Component Annotation - Annotation that defines just a bean that should be registered with the atlassian-plugin.xml
 * 2. Wiring Annotation - Annotation that defines a field or method that can be injected by the Spring beanfactory
 */
public interface AnnotationDeclaration
{
    /**
     * Package that the annotation's simple name is qualified with.
     */
    public String getPackageName();

    public String getAnnotationName();

    public String getAnnotationFormat();
}
