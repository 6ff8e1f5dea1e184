/*
 * Maps a scheme name to a scheme: only the exact Spring name selects Spring, and any other value,
 * null included, yields javax.inject.
 */
package com.atlassian.maven.plugins.assc.configuration;

public class AnnotationSchemeUtils
{
    public static AnnotationScheme parse(final String annotationSchemeName)
    {
        if (SpringAnnotationScheme.SPRING_SCHEME_NAME.equals(annotationSchemeName))
        {
            return new SpringAnnotationScheme();
        }
        return new JavaxAnnotationScheme();
    }
}
