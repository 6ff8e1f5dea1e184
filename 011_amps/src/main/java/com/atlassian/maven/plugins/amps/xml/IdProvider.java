package com.atlassian.maven.plugins.amps.xml;

/**
 * Generate id's for Spring beans based on their name.
 */
interface IdProvider {
    /**
     * Generate the id for a component with the given name.
     *
     * @param componentName the name of the component
     * @return the generated id
     */
    String get(String componentName);
}
