/*
 * Prepares a JIRA webapp for the test harness and decides how the project's own plugin jar is
 * installed into it. configureWebapp expands a test-resources zip into the service config
 * directory and the JIRA war into the webapp directory. It then rewrites the war's
 * entityengine.xml for HSQL and the container's transaction JNDI name, and fills the tokens in
 * jira-home/database.script. getSystemProperties and getExtraClassPathElements supply the
 * datasource, jira.home and classpath for the container. installThisArtifact and
 * installThisArtifactsDependencies read atlassian-plugin.xml from the project jar: plugins-version
 * 2 jars go into jira-home/plugins/installed-plugins, and other jars are left to the superclass.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.resolver.AbstractArtifactResolutionException;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.artifact.InvalidDependencyVersionException;
import org.apache.tools.ant.taskdefs.Replace;
import org.codehaus.cargo.util.AntUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @goal testrefapp-jira
 * @requiresDependencyResolution test
 */
public class StartJiraMojo extends AbstractStartCargoServiceMojo
{
    private static final String SERVICE_NAME = "jira";

    /**
     * This is the version of the JIRA product to deploy, the webapp and dependencies are selected based on this.
     *
     * @parameter expression="3.12.2"
     */
    private String version = "3.12.2";

    /**
     * This is the version of the JIRA plugin test resources artifact see 'entityengine.xml' in particular.
     *
     * @parameter expression="3.12.2"
     */
    private String testResourcesVersion = "3.12.2";

    /**
     * @see com.atlassian.maven.plugins.testharness.AbstractStartCargoServiceMojo#getServiceName()
     */
    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    /**
     * @see com.atlassian.maven.plugins.testharness.AbstractStartCargoServiceMojo#configureWebapp()
     */
    protected void configureWebapp() throws MojoExecutionException
    {
        try
        {
            // The steps must run in this order. The test-resources zip supplies
            // jira-home/database.script, which the two token replacements edit. The war supplies
            // WEB-INF/classes/entityengine.xml, which rewriteEntityEngineConfig needs to exist.
            // Every failure, checked or not, is wrapped in one MojoExecutionException.
            expandArtifact("com.atlassian.jira.plugins", "jira-plugin-test-resources", testResourcesVersion, "zip", getServiceConfigDirectory(), true);
            expandArtifact("com.atlassian.jira", "atlassian-jira-webapp", version, "war", getServiceWebappDirectory(), false);
            rewriteEntityEngineConfig();
            updateJiraPaths();
            updateJiraBaseUrl();
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Error installing JIRA", e);
        }

    }

    private void updateJiraPaths()
    {
        // Replaces each @project-dir@ token in database.script with the config directory path.
        // This is the same directory that holds jira-home, so paths stored in the script point at
        // the expanded test resources.
        Replace replace = (Replace) new AntUtils().createAntTask("replace");
        replace.setFile(new File(getServiceConfigDirectory(), "jira-home/database.script"));
        replace.setToken("@project-dir@");
        replace.setValue(getServiceConfigDirectory().getPath());

        replace.execute();
    }


    /**
     * Sets the base url in database.script.
     */
    private void updateJiraBaseUrl()
    {
        Replace replace = (Replace) new AntUtils().createAntTask("replace");
        replace.setFile(new File(getServiceConfigDirectory(), "jira-home/database.script"));
        replace.setToken("@base-url@");

        // Gives the context a leading slash when it lacks one, so "jira" and "/jira" both become
        // "/jira" and an empty or unset context becomes "/".
        String contextPath = new StringBuffer().append(getContainerContext().startsWith("/") ? "" : "/").append(getContainerContext()).toString();
        replace.setValue(new StringBuffer().append("http://localhost:").append(getContainer().getHttpPort()).append(contextPath).toString());

        replace.execute();
    }

    public Map getSystemProperties()
    {
        Map props = new HashMap();

        // The value holds one datasource definition as key=value entries, each separated by a
        // pipe. It names an HSQL file database at <config dir>/jira-home/database with user sa and
        // an empty password, bound at JNDI name jdbc/JiraDS.
        props.put("cargo.datasource.datasource",
                new StringBuffer().append("cargo.datasource.url=jdbc:hsqldb:").append(getServiceConfigDirectory())
                        .append("/jira-home/database|\n").append("\t\tcargo.datasource.driver=org.hsqldb.jdbcDriver|\n")
                        .append("\t\tcargo.datasource.username=sa|\n").append("\t\tcargo.datasource.password=|\n")
                        .append("\t\tcargo.datasource.type=javax.sql.DataSource|\n")
                        .append("\t\tcargo.datasource.jndi=jdbc/JiraDS").toString()
        );
        // Uses the same jira-home directory that database.script and the HSQL URL above refer to.
        props.put("jira.home", getJiraHomeDirectory().getAbsolutePath());
        return props;
    }

    private File getJiraHomeDirectory() {
        // File(File, String) resolves the leading slash against the parent, so this is <config
        // dir>/jira-home.
        return new File(getServiceConfigDirectory(), "/jira-home");
    }

    protected String[] getExtraClassPathElements()
        throws AbstractArtifactResolutionException, InvalidDependencyVersionException
    {
        // The resource is looked up relative to this class's package. It is parsed by the
        // inherited loadDependencyList.
        List deps = loadDependencyList(getClass().getResourceAsStream("jira-dependencies.xml"));

        Set artifacts = resolveDependencies(deps).getArtifacts();

        // The container's own dependencies are resolved separately and merged into the same set.
        // An artifact that equals one already present is kept only once.
        Set containerArtifacts = resolveDependencies(Arrays.asList(getContainer().getDependencies())).getArtifacts();

        artifacts.addAll(containerArtifacts);

        // The array is sized from the merged set and filled by walking that set's iterator, so
        // each slot gets exactly one artifact file path. The order follows the set's iteration
        // order.
        String[] classPathItems = new String[artifacts.size()];
        Iterator iter = artifacts.iterator();
        for (int i = 0; i < classPathItems.length; i++)
        {
            Artifact artifact = (Artifact) iter.next();
            classPathItems[i] = artifact.getFile().getPath();
        }
        return classPathItems;
    }

    /**
     * Walks the DOM depth-first and sets field-type-name on every element named datasource,
     * ignoring case. It does not descend into a datasource element once it has matched it.
     * schema-name is set only when the given value is non-blank; otherwise any existing
     * schema-name is removed.
     */
    private void rewriteEntityEngineDataSourceConfig(Element element, String fieldTypeName, String schemaName)
    {
        // if we're not looking for the datasource element then recurse down
        if ("datasource".equalsIgnoreCase(element.getTagName()))
        {
            element.setAttribute("field-type-name", fieldTypeName);
            if (null != schemaName && schemaName.trim().length() > 0)
            {
                element.setAttribute("schema-name", schemaName);
            }
            else
            {
                element.removeAttribute("schema-name");
            }
        }
        else
        {
            NodeList nodeList = element.getChildNodes();
            for (int i = 0, j = nodeList.getLength(); i < j; i++)
            {
                Node aNode = nodeList.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    rewriteEntityEngineDataSourceConfig((Element) aNode, fieldTypeName, schemaName);
                }
            }
        }
    }

    /**
     * Searches the tree for transaction-factory elements, ignoring case. Only their direct
     * children named user-transaction-jndi or transaction-manager-jndi are changed. Both kinds get
     * the same jndi-name, java:comp/env/UserTransaction.
     */
    private void rewriteTransactionFactoryConfig(Element element)
    {
        // if we're not looking for the transaction-factory element then recurse down
        if ("transaction-factory".equalsIgnoreCase(element.getTagName()))
        {
            NodeList nodeList = element.getChildNodes();
            for (int i = 0, j = nodeList.getLength(); i < j; i++)
            {
                Node aNode = nodeList.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element childElement = (Element) aNode;
                    String childNodeTagName = childElement.getTagName();
                    if ("user-transaction-jndi".equalsIgnoreCase(childNodeTagName)
                            || "transaction-manager-jndi".equalsIgnoreCase(childNodeTagName))
                    {
                        childElement.setAttribute("jndi-name", "java:comp/env/UserTransaction");
                    }
                }
            }
        }
        else
        {
            NodeList nodeList = element.getChildNodes();
            for (int i = 0, j = nodeList.getLength(); i < j; i++)
            {
                Node aNode = nodeList.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    rewriteTransactionFactoryConfig((Element) aNode);
                }
            }
        }
    }

    /**
     * Rewrites the webapp's entityengine.xml to use an HSQL datasource and the container's transaction JNDI name.
     *
     * @throws IOException Well if 'entityengine.xml' doesn't exist this will go bang :-)
     * @throws SAXException If the entityengine.xml is not well formed XML.
     */
    private void rewriteEntityEngineConfig() throws IOException, SAXException, ParserConfigurationException,
            TransformerException
    {
        File entityEngineXmlFile = new File(getServiceWebappDirectory(), "WEB-INF/classes/entityengine.xml");

        // Fails early with the full path when the war expansion left no entityengine.xml.
        if (!entityEngineXmlFile.isFile())
        {
            throw new IOException(new StringBuffer().append("Unable to find file: ").append(entityEngineXmlFile).toString());
        }

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        // Every external entity, including the DOCTYPE's DTD, is resolved to entity-config.dtd
        // from the classpath. This way parsing does not depend on fetching the system ID.
        documentBuilder.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
            {
                return new InputSource(new BufferedInputStream(getClass().getClassLoader().getResourceAsStream("entity-config.dtd")));
            }
        });
        Document entityEngineDom = documentBuilder.parse(entityEngineXmlFile);

        Element rootElement = entityEngineDom.getDocumentElement();
        // The results are "hsql" as field type and "PUBLIC" as schema for every datasource
        // element.
        rewriteEntityEngineDataSourceConfig(rootElement, "hsql", "PUBLIC");
        rewriteTransactionFactoryConfig(rootElement);

        // A default Transformer performs an identity copy. Its output is serialized to a string
        // that overwrites entityengine.xml in place.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StreamResult streamResult = new StreamResult(new StringWriter());
        transformer.transform(new DOMSource(entityEngineDom), streamResult);
        FileUtils.writeStringToFile(entityEngineXmlFile, streamResult.getWriter().toString());
    }

    /**
     * If the project produces a plugin that is version 2 compatible i.e. its atlassian-plugin.xml declares plugins
     * version 2, we don't need to install dependencies into WEB-INF/lib.
     */
    protected void installThisArtifactsDependencies() throws MojoExecutionException
    {
        File artifactFile = getProject().getArtifact().getFile();
        try
        {
            // For a version 2 plugin nothing is copied into WEB-INF/lib. The descriptor errors
            // below each become a MojoExecutionException carrying the jar path.
            if (!isPluginsVersion2(artifactFile))
            {
                super.installThisArtifactsDependencies();
            }
        }
        catch (IOException ioe)
        {
            throw new MojoExecutionException(new StringBuffer().append("Unable to read plugin descriptor from ").append(artifactFile)
                    .toString(), ioe);
        }
        catch (ParserConfigurationException pce)
        {
            throw new MojoExecutionException(new StringBuffer().append("Unable to get a parser to parse atlassian-plugin.xml in ")
                    .append(artifactFile).append(" to a Document object").toString(), pce);
        }
        catch (SAXException se)
        {
            throw new MojoExecutionException("Invalid XML?", se);
        }
    }

    /**
     * If the project produces a plugin that is version 2 compatible, the project jar is installed in
     * ${jira.home}/plugins/installed-plugins; otherwise it is installed into the classpath (WEB-INF/lib).
     */
    protected void installThisArtifact() throws MojoExecutionException
    {
        File artifactFile = getProject().getArtifact().getFile();

        try
        {
            if (isPluginsVersion2(artifactFile))
            {
                getLog().info("Project is v2 plugin. Installing it into ${jira.home}/plugins/installed-plugins");

                // Resolves to <config dir>/jira-home/plugins/installed-plugins. It is created with
                // all missing parents when absent.
                File jiraInstalledPluginsDir = new File(getJiraHomeDirectory(), "plugins/installed-plugins");
                if (!jiraInstalledPluginsDir.exists())
                {
                    if (!jiraInstalledPluginsDir.mkdirs())
                    {
                        // This IOException is caught by the outer handler below, so it surfaces as
                        // a MojoExecutionException.
                        throw new IOException(new StringBuffer().append("Unable to create directory ").append(jiraInstalledPluginsDir).toString());
                    }
                }

                // A copy failure is wrapped here with the target directory. The resulting
                // MojoExecutionException is not an IOException, so it passes the outer catches
                // unchanged.
                try
                {
                    FileUtils.copyFileToDirectory(artifactFile, jiraInstalledPluginsDir);
                }
                catch (IOException ioe)
                {
                    throw new MojoExecutionException(new StringBuffer().append("Error copying project artifact to: ").append(jiraInstalledPluginsDir)
                            .toString(), ioe);
                }
            }
            else
            {
                getLog().info("Project is a legacy plugin. Installing it into the classpath (WEB-INF/lib).");
                super.installThisArtifact();
            }
        }
        catch (IOException ioe)
        {
            throw new MojoExecutionException(new StringBuffer().append("Unable to read plugin descriptor from ").append(artifactFile)
                    .toString(), ioe);
        }
        catch (ParserConfigurationException pce)
        {
            throw new MojoExecutionException(new StringBuffer().append("Unable to get a parser to parse atlassian-plugin.xml in ")
                    .append(artifactFile).append(" to a Document object").toString(), pce);
        }
        catch (SAXException se)
        {
            throw new MojoExecutionException("Invalid XML?", se);
        }
    }

    /**
     * Checks whether the plugin jar at pluginJar has an 'atlassian-plugin.xml' file that sets pluginsVersion (or
     * plugins-version) to "2".
     */
    private boolean isPluginsVersion2(File pluginJar) throws IOException, ParserConfigurationException, SAXException
    {
        ZipInputStream zipInputStream = null;
        try
        {
            zipInputStream = new ZipInputStream(new FileInputStream(pluginJar));
            ZipEntry entry;
            // Entry names are compared exactly, so only an atlassian-plugin.xml at the jar root
            // counts. A jar without one is treated as a legacy plugin and returns false.
            while (null != (entry = zipInputStream.getNextEntry()))
            {
                if ("atlassian-plugin.xml".equals(entry.getName()))
                {
                    DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // The zip stream is positioned at the entry's data, so the parser reads only
                    // that entry. The finally block closes the stream quietly even if the parser
                    // already closed it.
                    Document pluginDescDom = documentBuilder.parse(zipInputStream);
                    return isPluginDescriptorIndicatingProjectAsPlugins2(pluginDescDom.getDocumentElement());
                }
            }
        }
        finally
        {
            IOUtils.closeQuietly(zipInputStream);
        }
        return false;
    }

    private boolean isPluginDescriptorIndicatingProjectAsPlugins2(Element element) throws ParserConfigurationException, SAXException,
            IOException
    {
        // An element named atlassian-plugin, ignoring case, counts only if pluginsVersion or
        // plugins-version equals exactly "2". For example, "2" gives true, while "2.0" or a
        // missing attribute gives false.
        if ("atlassian-plugin".equalsIgnoreCase(element.getTagName()))
        {
            return element.hasAttribute("pluginsVersion") && "2".equals(element.getAttribute("pluginsVersion"))
                    || element.hasAttribute("plugins-version") && "2".equals(element.getAttribute("plugins-version"));
        }
        else
        {
            // A false result from one subtree does not end the search. Later siblings are still
            // checked, so any matching atlassian-plugin element anywhere in the document is
            // enough.
            NodeList nodes = element.getChildNodes();
            for (int i = 0, j = nodes.getLength(); i < j; i++)
            {
                Node aNode = nodes.item(i);
                if (aNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    if (isPluginDescriptorIndicatingProjectAsPlugins2((Element) aNode))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
