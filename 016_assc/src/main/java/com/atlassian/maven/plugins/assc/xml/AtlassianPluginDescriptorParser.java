/*
 * Parses a plugin descriptor XML stream into a dom4j document once, at construction, and exposes
 * its top-level component, component-import and module-type elements both as raw elements and as
 * Component, ComponentImport and ModuleType objects. Components and module types come back as lazy
 * Guava views, so each pass over them rebuilds the objects and logs them again. Component imports
 * are collected at once into a list, one per listed application. The remove methods strip elements
 * from the same held document, so read the items before removing them, then call writeDocument to
 * save the edited descriptor.
 */
package com.atlassian.maven.plugins.assc.xml;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.maven.plugin.logging.Log;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import static com.google.common.collect.Iterables.transform;
import static java.lang.String.format;

public class AtlassianPluginDescriptorParser
{
    private final Log log;

    /**
     * The parsed descriptor; the remove methods edit it in place and writeDocument saves whatever
     * state it is in at that moment.
     */
    private Document document;

    public AtlassianPluginDescriptorParser(final Log log, final InputStream sourceFile) throws DocumentException
    {
        this.log = log;
        // Parsing happens here, so a malformed stream fails construction with DocumentException
        // rather than failing in a later call.
        this.document = readDocument(sourceFile);
    }

    public Document getDocument()
    {
        return this.document;
    }

    public void writeDocument(final File outputFile) throws IOException
    {
        writeDocument(this.document, outputFile);
    }

    protected static Document readDocument(final InputStream sourceFile) throws DocumentException
    {
        SAXReader reader = new SAXReader();
        // Adjacent text is merged into one text node while parsing, so an element's text, such as
        // a nested interface name, is read as a single value.
        reader.setMergeAdjacentText(true);
        return reader.read(sourceFile);
    }

    protected static void writeDocument(final Document document, final File outputFile) throws IOException
    {
        // Writes in the encoding the written declaration states: the descriptor's own, else UTF-8.
        Writer writer = new OutputStreamWriter(new FileOutputStream(outputFile),
                document.getXMLEncoding() == null ? "UTF-8" : document.getXMLEncoding());
        document.write(writer);
        writer.flush();
        writer.close();
    }

    public List<Element> getComponentDeclarations()
    {
        // Only direct children of the root are matched; component elements nested deeper are not
        // returned.
        return getDocument().getRootElement().elements("component");
    }

    public Iterable<Component> getComponents()
    {
        // Returns a lazy view over the element list taken now: each pass over the result builds
        // fresh Component objects and logs each one again.
        return transform(getComponentDeclarations(), new Function<Element, Component>()
        {
            @Override
            public Component apply(@Nullable final Element element)
            {
                // The public attribute goes through the String overload, so a missing value or
                // anything but "true" gives false; interfaces is itself a lazy view of each nested
                // interface element's text.
                Component component = Component.builder()
                        .key(element.attributeValue("key"))
                        .className(element.attributeValue("class"))
                        .publicAccess(element.attributeValue("public"))
                        .interfaces(transform(element.elements("interface"), new Function<Element, String>()
                        {
                            @Override
                            public String apply(@Nullable final Element element)
                            {
                                return element.getText();
                            }
                        })
                        ).build();

                log.info(format("Found Component [%s]", component.toString()));

                return component;
            }
        });
    }

    public Iterable<ComponentImport> getComponentImports()
    {
        // Each element maps to its own list holding one ComponentImport per application; the loops
        // below flatten these, in order, into one list, which runs every mapping and its logging
        // now rather than when the caller iterates.
        Iterable<Iterable<ComponentImport>> componentImportsIterable = transform(getComponentImportDeclarations(), new Function<Element, Iterable<ComponentImport>>()
        {
            @Override
            public Iterable<ComponentImport> apply(@Nullable final Element element)
            {
                List<ComponentImport> componentImports = Lists.newArrayList();

                // one import is created per comma-separated application
                String applications = element.attributeValue("application") == null ? "" : element.attributeValue("application");
                // Example: application="a,b" gives two imports sharing key and interface, with
                // applications "a" and "b"; a missing attribute splits "" into one import with
                // application "". Parts are not trimmed, and split drops trailing empty parts.
                for(String application : applications.split(","))
                {
                    ComponentImport componentImport = ComponentImport.builder()
                        .key(element.attributeValue("key"))
                        .interfaceName(getInterface(element))
                        .application(application)
                        .build();
                    log.info(format("Found ComponentImport [%s]", componentImport.toString()));

                    componentImports.add(componentImport);
                }
                return componentImports;
            }
        });
        List<ComponentImport> componentImports = Lists.newArrayList();
        for(Iterable<ComponentImport> elementComponentImports : componentImportsIterable)
        {
            for(ComponentImport componentImport : elementComponentImports)
            {
                componentImports.add(componentImport);
            }
        }

        return componentImports;
    }

    public Iterable<ModuleType> getModuleTypes()
    {
        return transform(getModuleTypeDeclarations(), new Function<Element, ModuleType>()
        {
            @Override
            public ModuleType apply(@Nullable final Element element)
            {
                ModuleType moduleType = ModuleType.builder()
                        .key(element.attributeValue("key"))
                        .className(element.attributeValue("class"))
                        .build();

                log.info(format("Found Module-Type [%s]", moduleType.toString()));
                return moduleType;
            }
        });
    }

    // the interface attribute takes precedence over a nested interface element
    private String getInterface(Element element)
    {
        // Example: interface="x.Foo" returns "x.Foo" even when a nested interface element exists;
        // otherwise the text of the first nested interface element is used.
        return element.attributeValue("interface") != null ? element.attributeValue("interface") : element.element("interface").getText() != null ? element.element("interface").getText() : null;
    }

    @SuppressWarnings("unchecked")
    public List<Element> getComponentImportDeclarations()
    {
        return getDocument().getRootElement().elements("component-import");
    }

    @SuppressWarnings("unchecked")
    public List<Element> getModuleTypeDeclarations()
    {
        return getDocument().getRootElement().elements("module-type");
    }

    @SuppressWarnings("unchecked")
    public void removeComponentDeclarations()
    {
        // Each matched element is removed from its root; afterwards getComponents and
        // getComponentDeclarations find nothing in this document.
        for (Element element : getComponentDeclarations())
        {
            element.getDocument().getRootElement().remove(element);
        }
    }

    @SuppressWarnings("unchecked")
    public void removeComponentImportDeclarations()
    {
        for (Element element : getComponentImportDeclarations())
        {
            getDocument().getRootElement().remove(element);
        }
    }

    @SuppressWarnings("unchecked")
    public void removeModuleTypeDeclarations()
    {
        for (Element element : getModuleTypeDeclarations())
        {
            getDocument().getRootElement().remove(element);
        }
    }
}
