/*
 * Contract for a scheme that supplies component, wiring and export annotations, a scheme name and
 * the Maven dependency behind them.
 */
package com.atlassian.maven.plugins.assc.configuration;

import org.apache.maven.model.Dependency;

public interface AnnotationScheme
{
    public AnnotationDeclaration getComponentAnnotation();

    public AnnotationDeclaration getWiringAnnotation();

    public AnnotationDeclaration getPublicAnnotation();

    String getName();

    Dependency getDependency();
}
