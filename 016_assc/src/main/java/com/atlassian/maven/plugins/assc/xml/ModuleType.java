/*
 * Value object for one module-type declaration, created through its Builder, with the same fields,
 * derived names and public-flag parsing as Component. The parser's getModuleTypes sets only the
 * key and class name, so the ModuleTypes it builds report public access as false and hold a null
 * interfaces value.
 */
package com.atlassian.maven.plugins.assc.xml;

import org.codehaus.plexus.util.StringUtils;
import org.dom4j.Element;

public class ModuleType implements DescriptorItem
{
    private String key;
    private String className;
    private boolean publicAccess;
    private Iterable<String> interfaces;

    private ModuleType(String key, String className, Boolean publicAccess, Iterable<String> interfaces)
    {
        this.key = key;
        this.className = className;
        this.publicAccess = publicAccess;
        this.interfaces = interfaces;
    }

    public String getFullClassName()
    {
        return className;
    }

    public String getClassName()
    {
        // Example: "com.example.MyType" gives "MyType"; a name with no dot is returned whole,
        // because lastIndexOf gives -1.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    public String getKey()
    {
        return key;
    }

    public boolean isPublicAccess()
    {
        return publicAccess;
    }

    public String toString()
    {
        // The interfaces are not included in this text, which the parser logs.
        return String.format("{ key=%s; className=%s; public=%s; }", key, className, publicAccess);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String key;
        private String className;
        private boolean publicAccess;
        private Iterable<String> interfaces;
        private Element element;

        public ModuleType build()
        {
            return new ModuleType(key, className, publicAccess, interfaces);
        }

        public Builder element(Element element)
        {
            this.element = element;
            return this;
        }

        public Builder key(String key)
        {
            this.key = key;
            return this;
        }

        public Builder className(String className)
        {
            this.className = className;
            return this;
        }

        public Builder publicAccess(final String publicAccess)
        {
            // Gives true only for "true" in any letter case; a missing attribute (null) or any
            // other text gives false.
            this.publicAccess = Boolean.parseBoolean(publicAccess);
            return this;
        }

        public Builder publicAccess(final Boolean publicAccess)
        {
            this.publicAccess = publicAccess;
            return this;
        }

        public Builder interfaces(final Iterable<String> interfaces)
        {
            this.interfaces = interfaces;
            return this;
        }
    }

    public Iterable<String> getInterfaces()
    {
        return interfaces;
    }

    @Override
    public String getFullItemName() {
        return getFullClassName();
    }

    @Override
    public String getInstanceName() {
        // A blank or null class name gives null; otherwise the result is the simple class name
        // with a lowercased first letter, e.g. "com.example.MyType" gives "myType".
        return StringUtils.isBlank(getFullItemName()) ? null : StringUtils.lowercaseFirstLetter(getFullItemName().substring(getFullItemName().lastIndexOf('.') + 1));
    }
}
