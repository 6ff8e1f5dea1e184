/*
 * Scheme that emits Spring annotations: Component from the stereotype package marks components,
 * Autowired from the bean factory annotation package marks wiring points, and the export
 * annotation comes from the base class. Each instance builds its own provided-scope Maven
 * dependency on the spring artifact.
 */
package com.atlassian.maven.plugins.assc.configuration;

import org.apache.maven.model.Dependency;

public class SpringAnnotationScheme extends AbstractAnnotationScheme
{
    public static final String SPRING_ANNOTATION_PACKAGE = "org.springframework.beans.factory.annotation";
    public static final String SPRING_STEREOTYPE_PACKAGE = "org.springframework.stereotype";
    public static final String SPRING_ANNOTATION_COMPONENT_NAME = "Component";
    public static final String SPRING_ANNOTATION_WIRING_NAME = "Autowired";
    public static final AnnotationDeclaration SPRING_COMPONENT_ANNOTATION = new AnnotationDeclaration()
    {
        public String getPackageName()
        {
            return SPRING_STEREOTYPE_PACKAGE;
        }

        public String getAnnotationName()
        {
            return SPRING_ANNOTATION_COMPONENT_NAME;
        }

        public String getAnnotationFormat()
        {
            return String.format(ANNOTATION_DECLARATION_FORMAT, getPackageName(), getAnnotationName());
        }


    };

    public static final AnnotationDeclaration SPRING_WIRING_ANNOTATION = new AnnotationDeclaration()
    {
        public String getPackageName()
        {
            return SPRING_ANNOTATION_PACKAGE;
        }

        public String getAnnotationName()
        {
            return SPRING_ANNOTATION_WIRING_NAME;
        }

        public String getAnnotationFormat()
        {
            return String.format(ANNOTATION_DECLARATION_FORMAT, getPackageName(), getAnnotationName());
        }
    };

    public static final String SPRING_GROUP_ID = "org.springframework";
    public static final String SPRING_ARTIFACT_ID = "spring";
    public static final String SPRING_VERSION = "2.5.6";
    public static final String SPRING_SCOPE = "provided";

    /**
     * This is the group id and the artifact id joined by a dot. AnnotationSchemeUtils.parse
     * compares against this exact string to choose Spring, so changing it changes which input
     * selects this scheme.
     */
    public static final String SPRING_SCHEME_NAME = "org.springframework.spring";
    private final Dependency dependency;

    public SpringAnnotationScheme()
    {
        // Each instance gets a fresh Dependency. getDependency hands out this same mutable object
        // rather than a copy, so changes made by callers persist in the scheme.
        dependency = new Dependency();
        dependency.setGroupId(SPRING_GROUP_ID);
        dependency.setArtifactId(SPRING_ARTIFACT_ID);
        dependency.setVersion(SPRING_VERSION);
        dependency.setScope(SPRING_SCOPE);
    }

    public AnnotationDeclaration getComponentAnnotation()
    {
        return SPRING_COMPONENT_ANNOTATION;
    }

    public AnnotationDeclaration getWiringAnnotation()
    {
        return SPRING_WIRING_ANNOTATION;
    }

    public String getName()
    {
        return SPRING_SCHEME_NAME;
    }

    public Dependency getDependency()
    {
        return dependency;
    }
}
