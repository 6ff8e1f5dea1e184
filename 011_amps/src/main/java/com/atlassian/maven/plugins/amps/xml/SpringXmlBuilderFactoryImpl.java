package com.atlassian.maven.plugins.amps.xml;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Named
class SpringXmlBuilderFactoryImpl implements SpringXmlBuilderFactory {
    /**
     * Joined with single spaces, in this order, into the root's xsi:schemaLocation value: pairs of
     * a namespace and its schema.
     */
    private static final String[] schemaLocations = new String[]{
            "http://www.springframework.org/schema/beans",
            "http://www.springframework.org/schema/beans/spring-beans.xsd",
            "http://www.eclipse.org/gemini/blueprint/schema/blueprint",
            "http://www.eclipse.org/gemini/blueprint/schema/blueprint/gemini-blueprint.xsd",
    };
    private final IdProviderFactory idProviderFactory;

    @Inject
    SpringXmlBuilderFactoryImpl(@Named IdProviderFactory idProviderFactory) {
        this.idProviderFactory = idProviderFactory;
    }

    @Override
    public SpringXmlBuilder create() throws SpringXmlBuilderException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new SpringXmlBuilderException("Unable to create a document builder", e);
        }
        Document document = documentBuilder.newDocument();
        document.setXmlStandalone(true);

        // The DOM holds plain names only; namespaces take effect through the xmlns attributes
        // written out on this root, which carries the beans prefix like the elements under it.
        Element root = document.createElement(Namespace.BEANS.createName("beans"));
        addNamespaces(root);
        addSchemaLocations(root);
        document.appendChild(root);

        // One provider per builder, so ids are generated within a single document.
        return new SpringXmlBuilderImpl(document, root, idProviderFactory.create());
    }

    /**
     * Add the prefix mapping of every {@link Namespace} to the root element,
     * e.g. {@code xmlns:beans="..."}.
     *
     * @param root the root element
     */
    private void addNamespaces(Element root) {
        for (Namespace namespace : Namespace.values()) {
            // An xmlns-prefixed attribute must be set in the reserved xmlns namespace, or the DOM
            // raises NAMESPACE_ERR.
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + namespace.prefix(), namespace.uri());
        }
    }

    /**
     * Add an {@code xsi:schemaLocation} XML attribute to the root {@code beans} element.
     *
     * @param root the {@code beans} element
     */
    private void addSchemaLocations(Element root) {
        String schemaLocationString = Arrays.stream(schemaLocations).collect(Collectors.joining(" "));
        // Set by the literal name "xsi:schemaLocation", which resolves only because addNamespaces
        // declares the xsi prefix.
        root.setAttribute(Namespace.XSI.createName("schemaLocation"), schemaLocationString);
    }
}
