package com.atlassian.maven.plugins.amps.xml;

/**
 * Every constant becomes an xmlns declaration on the root beans element, so adding a constant adds
 * a declaration there.
 */
enum Namespace {
    BEANS("beans", "http://www.springframework.org/schema/beans"),
    XSI("xsi", "http://www.w3.org/2001/XMLSchema-instance"),
    OSGI("osgi", "http://www.eclipse.org/gemini/blueprint/schema/blueprint");

    private final String prefix;
    private final String uri;

    Namespace(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    /**
     * The name prefix, as it would appear before the colon in an XML tag.
     * <p>
     * For example, in {@code <beans:bean></beans:bean>} the prefix is {@code beans}.
     *
     * @return the {@link #prefix}
     */
    String prefix() {
        return prefix;
    }

    String uri() {
        return uri;
    }

    /**
     * Construct a namespaced name, e.g. {@code beans:bean}.
     *
     * @param tagName name without prefix
     * @return tag name with prefix
     */
    String createName(String tagName) {
        // For example, OSGI.createName("service") gives "osgi:service".
        return prefix + ":" + tagName;
    }
}
