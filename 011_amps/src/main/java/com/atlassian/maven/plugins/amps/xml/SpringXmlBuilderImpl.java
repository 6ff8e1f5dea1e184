/*
 * Appends Spring bean definitions and their OSGi service exports to a DOM document that its
 * factory has prepared, then serializes that document to a writer. Each addComponent call adds a
 * beans:bean and an osgi:service element under the root, along with any service properties. build
 * writes the XML declaration itself and then lets a JAXP transformer print the indented tree.
 * Calling build again prints the whole document again, with every component added so far.
 */
package com.atlassian.maven.plugins.amps.xml;

import com.atlassian.plugins.codegen.ClassId;
import com.atlassian.plugins.codegen.ComponentDeclaration;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Optional;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SpringXmlBuilderImpl implements SpringXmlBuilder {
    /**
     * This is one tree shared by all calls: addComponent mutates it and build reads it.
     */
    private final Document document;
    private final Element root;

    /**
     * Turns a component name into a bean id; the factory gives each builder its own provider.
     */
    private final IdProvider idProvider;

    SpringXmlBuilderImpl(Document document, Element root, IdProvider idProvider) {
        this.document = document;
        this.root = root;
        this.idProvider = idProvider;
    }

    @Override
    public SpringXmlBuilder addComponent(ComponentDeclaration componentDeclaration) {
        ClassId classId = componentDeclaration.getClassId();
        String fullClassName = classId.getFullName();
        // The id is derived from getName(), while the class attribute and the exported interface
        // value use getFullName().
        String beanId = idProvider.get(classId.getName());

        // <bean/>
        Element beanElement = createBeansElement("bean");
        beanElement.setAttribute("id", beanId);
        beanElement.setAttribute("autowire", "default");
        beanElement.setAttribute("class", fullClassName);

        root.appendChild(beanElement);

        // <osgi:service/>
        Element serviceElement = createOsgiElement("service");
        // The service id is the bean id plus a suffix, so bean id foo gives foo_osgi-service, and
        // ref points back at that bean.
        serviceElement.setAttribute("id", beanId + "_osgi-service");
        serviceElement.setAttribute("ref", beanId);

        // The bean and its service are siblings directly under the root, appended in that order
        // for each component.
        root.appendChild(serviceElement);

        // <osgi:interfaces/>
        Element interfacesElement = createOsgiElement("interfaces");
        // The exported interface is the component's own full class name, held in a single
        // beans:value.
        serviceElement.appendChild(interfacesElement);

        // <beans:value/>
        Element valueElement = createBeansElement("value");
        valueElement.setTextContent(fullClassName);
        interfacesElement.appendChild(valueElement);

        // <osgi:service-properties/>
        createServicePropertiesElement(componentDeclaration.getServiceProperties())
                .ifPresent(serviceElement::appendChild);

        // Returns this same builder, so that calls can be chained.
        return this;
    }

    @Override
    public void build(Writer writer) throws SpringXmlBuilderException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;

        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            throw new SpringXmlBuilderException("Unable to create an XML transformer", e);
        }

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // The transformer omits its own XML declaration; writeXmlDeclaration writes it instead.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // This Apache serializer property sets four spaces per nesting level, on top of INDENT.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        // The declaration is written before transform runs, so it comes before the root element in
        // the output.
        writeXmlDeclaration(writer);

        DOMSource domSource = new DOMSource(document);
        try {
            transformer.transform(domSource, new StreamResult(writer));
        } catch (TransformerException e) {
            throw new SpringXmlBuilderException("Failed to generate XML document", e);
        }
    }

    private void writeXmlDeclaration(Writer writer) throws SpringXmlBuilderException {
        // Writes the XML declaration, including its encoding, followed by a line break.
        try {
            // The UTF-8 label is fixed, so the caller must supply a writer whose charset matches
            // it.
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        } catch (IOException e) {
            throw new SpringXmlBuilderException("Failed to write XML declaration", e);
        }
    }

    private Optional<Element> createServicePropertiesElement(Map<String, String> serviceProperties) {
        // An empty map gives no element at all, so no empty service-properties tag is written.
        if (serviceProperties.isEmpty()) {
            return Optional.empty();
        }

        Element servicePropertiesElement = createOsgiElement("service-properties");

        // Each map entry becomes one beans:entry, in the map's iteration order.
        for (Map.Entry<String, String> propertyEntry : serviceProperties.entrySet()) {
            servicePropertiesElement.appendChild(createEntryElement(propertyEntry));
        }

        return Optional.of(servicePropertiesElement);
    }

    private Element createEntryElement(Map.Entry<String, String> property) {
        Element entryElement = createBeansElement("entry");
        // Because these are DOM attributes, characters such as & or quotes are escaped when the
        // document is serialized.
        entryElement.setAttribute("key", property.getKey());
        entryElement.setAttribute("value", property.getValue());
        return entryElement;
    }

    private Element createBeansElement(String tagName) {
        return createNamespacedElement(tagName, Namespace.BEANS);
    }

    private Element createOsgiElement(String tagName) {
        return createNamespacedElement(tagName, Namespace.OSGI);
    }

    private Element createNamespacedElement(String tagName, Namespace namespace) {
        // The element is created without a namespace URI, so osgi and service give a node named
        // osgi:service. The root's xmlns attributes bind the prefix only in the written text.
        return document.createElement(namespace.createName(tagName));
    }
}
