/*
 * Tests AtlassianPluginDescriptorParser on descriptors read from in-memory UTF-8 bytes. The tests
 * check how component-import elements expand into imports, which component elements are read,
 * which declarations the removal methods strip from the dom4j document, and that a written file
 * keeps non-ASCII text.
 */
package com.atlassian.maven.plugins.assc.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AtlassianPluginDescriptorParserTest {
    /**
     * The descriptor holds one top-level component, two top-level component-imports, a
     * module-type, and a second component nested inside web-item. The nested component tests that
     * only top-level declarations count.
     */
    private static final String DESCRIPTOR = "<atlassian-plugin key='p'>"
            + "<component key='c' class='a.b.CImpl' public='true'><interface>a.b.C</interface><interface>a.b.D</interface></component>"
            + "<component-import key='i' interface='x.Attr' application='jira,confluence'><interface>x.Element</interface></component-import>"
            + "<component-import key='j'><interface>x.Nested</interface></component-import>"
            + "<module-type key='m' class='a.b.M'/>"
            + "<web-item key='w'><component key='nested' class='a.b.Nested'/></web-item>"
            + "</atlassian-plugin>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new parser is built on every call, so removals made in one test never affect another.
     */
    private AtlassianPluginDescriptorParser parse() throws Exception {
        return new AtlassianPluginDescriptorParser(new SystemStreamLog(),
                new ByteArrayInputStream(DESCRIPTOR.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void componentImportsSplitPerApplicationAndPreferTheInterfaceAttribute() throws Exception {
        List<ComponentImport> imports = Lists.newArrayList(parse().getComponentImports());
        // Two import elements give three imports, because "jira,confluence" produces one import
        // per application.
        assertEquals(3, imports.size());
        assertEquals("jira", imports.get(0).getApplication());
        assertEquals("confluence", imports.get(1).getApplication());
        // The interface attribute x.Attr wins over the nested x.Element. The expected instance
        // name is the simple name "Attr" starting in lower case.
        assertEquals("x.Attr", imports.get(1).getFullInterfaceName());
        assertEquals("attr", imports.get(1).getInstanceName());
        // Without an application attribute the application is the empty string, not null.
        assertEquals("", imports.get(2).getApplication());
        assertEquals("x.Nested", imports.get(2).getFullInterfaceName());
    }

    @Test
    public void onlyTopLevelDeclarationsAreReadAndRemoved() throws Exception {
        AtlassianPluginDescriptorParser parser = parse();
        List<Component> components = Lists.newArrayList(parser.getComponents());
        // Only one component is read, even though two component elements exist.
        assertEquals(1, components.size());
        assertTrue(components.get(0).isPublicAccess());
        assertEquals(Lists.newArrayList("a.b.C", "a.b.D"), Lists.newArrayList(components.get(0).getInterfaces()));

        parser.removeComponentDeclarations();
        parser.removeComponentImportDeclarations();
        String written = parser.getDocument().asXML();
        // After both removals the top-level component and every component-import are gone.
        assertTrue(written, !written.contains("a.b.CImpl") && !written.contains("component-import"));
        // The component nested in web-item and the module-type survive the removals.
        assertTrue(written, written.contains("a.b.Nested") && written.contains("module-type"));
    }

    @Test
    public void theWrittenDescriptorKeepsItsTextInTheEncodingItDeclares() throws Exception {
        String descriptor = "<?xml version='1.0' encoding='UTF-8'?><atlassian-plugin key='p' name='Caf\u00e9'/>";
        File written = folder.newFile("atlassian-plugin.xml");
        new AtlassianPluginDescriptorParser(new SystemStreamLog(),
                new ByteArrayInputStream(descriptor.getBytes(StandardCharsets.UTF_8))).writeDocument(written);
        // Reading the file back with a fresh SAXReader checks that the written bytes match the
        // UTF-8 encoding the file declares, so "Café" is not garbled.
        assertEquals("Caf\u00e9", new SAXReader().read(written).getRootElement().attributeValue("name"));
    }
}
