/*
 * Prepares a Bamboo test instance for the Cargo-based service start. configureWebapp expands the
 * Bamboo test-resources zip into the service config directory and the Bamboo war into the service
 * webapp directory. It then replaces the project-dir token in the bamboo.cfg.xml under the config
 * directory and writes bamboo-init.properties into the webapp's classes directory. Both edits
 * target those two directories, so they run only after both expansions. getSystemProperties
 * separately hands the container an HSQLDB datasource whose database files sit under the same
 * bamboo-home directory.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.tools.ant.taskdefs.Replace;
import org.codehaus.cargo.util.AntUtils;

/**
 * @goal testrefapp-bamboo
 * @requiresDependencyResolution test
 */
public class StartBambooMojo extends AbstractStartCargoServiceMojo
{
    /**
     * Shared empty array: Bamboo adds nothing to the container class path, and every call returns
     * this same instance.
     */
    private static final String[] EXTRA_CLASS_PATHS = new String[0];
    private static final String SERVICE_NAME = "bamboo";

    /**
     * The version of the Bamboo test resources to use
     *
     * @parameter expression="2.0"
     */
    private String testResourcesVersion = "2.0";

    /**
     * The version of the Bamboo atlassian-bamboo-web-app war file to use.
     *
     * @parameter expression="${testResourcesVersion}"
     */
    private String version = testResourcesVersion;

    /**
     * Builds one entry whose value is a multi-line, pipe-terminated list of cargo datasource
     * settings; with a config directory of /work/bamboo the URL becomes
     * jdbc:hsqldb:/work/bamboo/bamboo-home/database.
     */
    protected Map getSystemProperties()
    {
        Map props = new HashMap();
        props.put("cargo.datasource.datasource",
            new StringBuffer()
                .append("cargo.datasource.url=jdbc:hsqldb:")
                .append(getServiceConfigDirectory())
                .append("/bamboo-home/database|\n")
                .append("\t\tcargo.datasource.driver=org.hsqldb.jdbcDriver|\n")
                .append("\t\tcargo.datasource.username=sa|\n")
                .append("\t\tcargo.datasource.password=|\n")
                .append("\t\tcargo.datasource.type=javax.sql.DataSource|\n")
                .append("\t\tcargo.datasource.jndi=jdbc/BambooDS").toString());

        return props;
    }

    protected String[] getExtraClassPathElements()
    {
        return EXTRA_CLASS_PATHS;
    }

    protected String getServiceName()
    {
        return SERVICE_NAME;
    }

    protected void configureWebapp() throws MojoExecutionException
    {
        try
        {
            // The config directory must hold bamboo-home before setupBambooCfgXml edits it, and
            // the webapp directory must exist before bamboo-init.properties is written there, so
            // both expansions come first.
            expandArtifact("com.atlassian.bamboo.plugins", "bamboo-plugin-test-resources", testResourcesVersion, "zip", getServiceConfigDirectory(), true);

            expandArtifact("com.atlassian.bamboo", "atlassian-bamboo-web-app", version, "war", getServiceWebappDirectory(), false);

            setupBambooCfgXml();
            createBambooInitProperties();
        }
        catch (Exception e)
        {
            // Any failure in the four steps is wrapped here, including the MojoExecutionException
            // thrown by createBambooInitProperties.
            throw new MojoExecutionException("Error installing bamboo", e);
        }
    }

    private void setupBambooCfgXml()
    {
        Replace replace = (Replace) new AntUtils().createAntTask("replace");
        replace.setFile(new File(getServiceConfigDirectory(), "bamboo-home/bamboo.cfg.xml"));
        replace.setToken("@project-dir@");
        replace.setValue(getServiceConfigDirectory().getAbsolutePath());
        replace.execute();
    }

    /**
     * Creates a WEB-INF/classes/bamboo-init.properties file.
     *
     * @throws MojoExecutionException
     */
    private void createBambooInitProperties() throws MojoExecutionException
    {
        Properties properties = new Properties();
        OutputStream out = null;
        // bamboo.home points at the same bamboo-home directory whose cfg file setupBambooCfgXml
        // rewrote.
        properties.put("bamboo.home", new File(getServiceConfigDirectory(), "bamboo-home").getAbsolutePath());
        try
        {
            out = new BufferedOutputStream(new FileOutputStream(new File(getServiceWebappDirectory(),
                "WEB-INF/classes/bamboo-init.properties")));
            // Properties.store writes the comment line and a timestamp header before the single
            // key.
            properties.store(out, "Bamboo initializiation configuration");
        }
        catch (IOException ioe)
        {
            throw new MojoExecutionException(ioe.getMessage());
        }
        finally
        {
            // Runs even when the stream was never opened, because closeQuietly accepts the null
            // left by a failed constructor.
            IOUtils.closeQuietly(out);
        }
    }
}
