/*
 * Scheme that emits javax.inject annotations: Named marks components, Inject marks wiring points,
 * and the export annotation comes from the base class. Each instance builds its own provided-scope
 * Maven dependency on javax.inject, which callers obtain through getDependency.
 */
package com.atlassian.maven.plugins.assc.configuration;

import org.apache.maven.model.Dependency;

public class JavaxAnnotationScheme extends AbstractAnnotationScheme
{
    public static final String JAVAX_GROUP_ID = "javax.inject";
    public static final String JAVAX_ARTIFACT_ID = "javax.inject";
    public static final String JAVAX_VERSION = "1";
    public static final String JAVAX_SCOPE = "provided";

    public static final String JAVAX_ANNOTATION_PACKAGE = "javax.inject";
    public static final String JAVAX_COMPONENT_ANNOTATION_NAME = "Named";
    public static final String JAVAX_WIRING_ANNOTATION_NAME = "Inject";
    public static final AnnotationDeclaration JAVAX_COMPONENT_ANNOTATION = new AnnotationDeclaration()
    {
        public String getPackageName()
        {
            return JAVAX_ANNOTATION_PACKAGE;
        }

        public String getAnnotationName()
        {
            return JAVAX_COMPONENT_ANNOTATION_NAME;
        }

        // Fills the shared template from this declaration's own getters, giving
        // @javax.inject.Named(%s) with %s still open for a later argument.
        public String getAnnotationFormat()
        {
            return String.format(ANNOTATION_DECLARATION_FORMAT, getPackageName(), getAnnotationName());
        }
    };

    public static final AnnotationDeclaration JAVAX_WIRING_ANNOTATION = new AnnotationDeclaration()
    {
        public String getPackageName()
        {
            return JAVAX_ANNOTATION_PACKAGE;
        }

        public String getAnnotationName()
        {
            return JAVAX_WIRING_ANNOTATION_NAME;
        }

        public String getAnnotationFormat()
        {
            return String.format(ANNOTATION_DECLARATION_FORMAT, getPackageName(), getAnnotationName());
        }
    };

    /**
     * This is the group id and the artifact id joined by a dot. The name parser tests only the
     * Spring name, so this value is not what selects javax.
     */
    public static final String JAVAX_SCHEME_NAME = "javax.inject.javax.inject";
    private final Dependency dependency;

    public JavaxAnnotationScheme()
    {
        // The dependency is built once per instance and handed out as the same mutable object, so
        // a caller that changes it changes what this scheme reports afterwards.
        dependency = new Dependency();
        dependency.setGroupId(JAVAX_GROUP_ID);
        dependency.setArtifactId(JAVAX_ARTIFACT_ID);
        dependency.setVersion(JAVAX_VERSION);
        dependency.setScope(JAVAX_SCOPE);

    }

    public AnnotationDeclaration getComponentAnnotation()
    {
        return JAVAX_COMPONENT_ANNOTATION;
    }

    public AnnotationDeclaration getWiringAnnotation()
    {
        return JAVAX_WIRING_ANNOTATION;
    }

    public String getName()
    {
        return JAVAX_SCHEME_NAME;
    }

    public Dependency getDependency()
    {
        return dependency;
    }
}
