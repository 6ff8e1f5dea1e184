/*
 * Value object for one imported interface from a component-import declaration, paired with a
 * single application name; the parser builds one per listed application, so several may share a
 * key and an interface.
 */
package com.atlassian.maven.plugins.assc.xml;

import org.codehaus.plexus.util.StringUtils;

public class ComponentImport implements DescriptorItem
{
    private String key;
    private String interfaceName;
    /**
     * One entry of the split application attribute, which may be an empty string.
     */
    private String application;

    private ComponentImport(String key, String interfaceName, String application)
    {
        this.key = key;
        this.interfaceName = interfaceName;
        this.application = application;
    }

    public String getFullInterfaceName()
    {
        return interfaceName;
    }

    public String getInterfaceName()
    {
        return interfaceName.substring(interfaceName.lastIndexOf('.') + 1);
    }

    public String getKey()
    {
        return key;
    }

    public String toString()
    {
        // Leaves out the application, so imports built from one multi-application element log
        // identically.
        return String.format("{ key=%s; interfaceName=%s; }", key, interfaceName);
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        private String key;
        private String interfaceName;
        private String application;

        public ComponentImport build()
        {
            return new ComponentImport(key, interfaceName, application);
        }

        public Builder key(String key)
        {
            this.key = key;
            return this;
        }

        public Builder interfaceName(String interfaceName)
        {
            this.interfaceName = interfaceName;
            return this;
        }

        public Builder application(String application)
        {
            this.application = application;
            return this;
        }
    }

    public String getApplication()
    {
        return application;
    }

    @Override
    public String getFullItemName() {
        return getFullInterfaceName();
    }

    @Override
    public String getInstanceName() {
        // Derived from the interface name: "com.example.api.UserManager" gives "userManager"; a
        // blank name gives null.
        return StringUtils.isBlank(getFullItemName()) ? null : StringUtils.lowercaseFirstLetter(getFullItemName().substring(getFullItemName().lastIndexOf('.') + 1));
    }
}
