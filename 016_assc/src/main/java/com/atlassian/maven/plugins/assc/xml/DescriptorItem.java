/*
 * Common view of descriptor entries: a full type name and an instance name derived from it with a
 * lowercase initial.
 */
package com.atlassian.maven.plugins.assc.xml;

public interface DescriptorItem
{
    String getFullItemName();
    String getInstanceName();
}
