/*
 * Base for the annotation schemes. It fixes the public-export annotation that every subclass
 * inherits, while each subclass supplies its own component and wiring annotations, its name and
 * its Maven dependency.
 */
package com.atlassian.maven.plugins.assc.configuration;

public abstract class AbstractAnnotationScheme implements AnnotationScheme
{
    public static final String ANNOTATION_PACKAGE = "com.atlassian.plugin.spring.scanner.annotation.export";
    public static final String ANNOTATION_NAME = "ExportAsService";
    public static final String ANNOTATION_DECLARATION_FORMAT = "@%s.%s(%%s)";
    public static final AnnotationDeclaration PUBLIC_ANNOTATION = new AnnotationDeclaration() {
        public String getPackageName() {
            return ANNOTATION_PACKAGE;
        }

        public String getAnnotationName() {
            return ANNOTATION_NAME;
        }

        public String getAnnotationFormat() {
            return String.format(ANNOTATION_DECLARATION_FORMAT, ANNOTATION_PACKAGE, ANNOTATION_NAME);
        }
    };

    public AnnotationDeclaration getPublicAnnotation()
    {
        return PUBLIC_ANNOTATION;
    }
}
