/*
 * Value object for one component declaration, with no setters, created only through its Builder,
 * which collects the key, class name, public flag and interface names and hands them to the
 * private constructor in build. The DescriptorItem methods expose the full class name and an
 * instance name derived from it.
 */
package com.atlassian.maven.plugins.assc.xml;

import org.codehaus.plexus.util.StringUtils;
import org.dom4j.Element;

public class Component implements DescriptorItem
{
    private String key;
    private String className;
    /**
     * Stays false unless set to true; the builder's String overload turns a missing attribute into
     * false.
     */
    private boolean publicAccess;
    private Iterable<String> interfaces;

    private Component(String key, String className, Boolean publicAccess, Iterable<String> interfaces)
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
        // Example: "com.example.FooImpl" gives "FooImpl"; for a name with no dot, lastIndexOf
        // returns -1, so the whole name is returned.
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
        // The interfaces are left out of this text, which the parser logs.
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

        public Component build()
        {
            return new Component(key, className, publicAccess, interfaces);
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
            // Boolean.parseBoolean gives true only for "true" in any letter case; null or any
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
        // A blank or null class name gives null; otherwise the result is the simple name with its
        // first letter lowercased, e.g. "com.example.FooImpl" gives "fooImpl".
        return StringUtils.isBlank(getFullItemName()) ? null : StringUtils.lowercaseFirstLetter(getFullItemName().substring(getFullItemName().lastIndexOf('.') + 1));
    }
}
