/*
 * Implements the Maven goal "tomcat", which resolves the project's dependencies, generates IDEA
 * project files through IdeaMojo and then calls the inherited build(). For an application server
 * dependency name, createApp first points the module path and .iml name at that name. Then, only
 * on the execution root and only when the configured Tomcat location holds bin/bootstrap.jar, it
 * edits the .ipr, adds a run configuration to the .iws, generates the environment module, writes
 * server.xml and web.xml, and creates the webapps directory. modifyIws, generateModulesForApps and
 * createTomcatXml read the appServerDependency and module fields that createApp sets at the start
 * of that same call.
 */
package com.atlassian.maven.plugins;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.dom4j.Document;
import org.dom4j.Element;

@Mojo(name = "tomcat")
public class Tomcat extends AbstractServer
{
    /**
     * Defaults only; createApp replaces both with names that carry the dependency suffix.
     */
    private String moduleFileName = "tomcat_env.iml";
    private String modulePath = "/modules/tomcat_env";
    /**
     * Stays null until createApp runs; it names the run configuration, catalina.base and the
     * tomcat_<dependency> directories.
     */
    private String appServerDependency;

    public void execute() throws MojoExecutionException, MojoFailureException
    {
        try
        {
            // Any resolution failure is wrapped, so the goal stops before any IDEA file is
            // generated.
            doDependencyResolution(executedProject, localRepo);
        }
        catch (Exception e)
        {
            throw new MojoExecutionException("Unable to build project dependencies.", e);
        }

        IdeaMojo mojo = new IdeaMojo();
        mojo.initParam(executedProject, artifactFactory, localRepo, artifactResolver, artifactMetadataSource, getLog(), overwrite);
        mojo.idea();

        build();
    }

    protected void createApp(String appServerDependency) throws MojoExecutionException
    {
        this.appServerDependency = appServerDependency;
        // For the dependency "app1" this gives "/modules/tomcat_env_app1" and
        // "tomcat_env_app1.iml", so the .ipr entry becomes
        // "$PROJECT_DIR$/modules/tomcat_env_app1/tomcat_env_app1.iml".
        modulePath = "/modules/tomcat_env" + "_" + appServerDependency;
        moduleFileName = "tomcat_env" + "_" + appServerDependency + ".iml";

        initAppProperties(appServerDependency);
        // In a multi-module build, only the root project writes files; other modules only get
        // their app properties loaded.
        if (executedProject.isExecutionRoot())
        {
            String tomcatLocation = atlassianProperties.getProperty("atlassian.idea.tomcat.location");
            if (tomcatLocation != null)
            {
                // The jar's presence is the check that the location is a Tomcat install; an unset
                // property skips everything silently, while a missing jar logs an error.
                final File tomcat = new File(tomcatLocation + "/bin/bootstrap.jar");
                if (tomcat.exists())
                {
                    // Modify the project IPR file
                    // -------------------------------------------------------------------------------------------------
                    modifyIpr("$PROJECT_DIR$" + modulePath + "/" + moduleFileName);

                    modifyIws();

                    // generate the modules
                    // -------------------------------------------------------------------------------------------------
                    generateModulesForApps(appServerDependency);

                    createTomcatXml();

                    new File(executedProject.getBasedir(), "/tomcat_" + appServerDependency + "/webapps").mkdirs();
                }
                else
                    getLog().error("Unable to find tomcat jar in " + tomcat.getAbsolutePath());
            }
        }
    }

    public void modifyIws() throws MojoExecutionException
    {
        //workspace file
        final File workspaceFile = new File(executedProject.getBasedir(), executedProject.getArtifactId() + ".iws");
        final Document document = readXmlDocument(workspaceFile);
        final Element module = document.getRootElement();

        final Element runManager = findComponent(module, "RunManager");
        // The configuration is keyed "Tomcat-<dependency>", and its attributes are set again on
        // every run.
        final Element conf = findElement(runManager, "configuration", "Tomcat-" + appServerDependency)
                .addAttribute("type", "Application")
                .addAttribute("default", "false")
                .addAttribute("selected", "false")
                .addAttribute("factoryName", "Application");
        final String mainClassName = "org.apache.catalina.startup.Bootstrap";
        String tomcatLocation = atlassianProperties.getProperty("atlassian.idea.tomcat.location");
        // catalina.base is the relative "tomcat_app1" for "app1", which resolves against the
        // $PROJECT_DIR$ working directory set below. That makes it match the directory
        // createTomcatXml fills.
        final String vmParameters = "-Dcatalina.home=\"" + tomcatLocation + "\" -Dcatalina.base=\"tomcat_" + appServerDependency +
                                    "\" -Djava.util.logging.manager=org.apache.juli.ClassLoaderLogManager " + appParams;
        final String programParameters = "start";
        final String workingDirectory = "file://$PROJECT_DIR$";
        final String moduleName = "tomcat_env_" + appServerDependency;
        //Run module Options
        createOptions(conf, mainClassName, vmParameters, programParameters, workingDirectory, moduleName);

        writeXmlDocument(workspaceFile, document);
    }

    void generateModulesForApps(String appServerDependency) throws MojoExecutionException
    {
        getLog().info("Creating Tomcat Environment...");
        File moduleDirectory = new File(executedProject.getBasedir(), modulePath);
        // The resource name has no dependency suffix, while the .iml file next to it does.
        File resourceFile = new File(moduleDirectory, "tomcat_env" + "-module.xml");
        File imlFile = new File(moduleDirectory, moduleFileName);

        moduleDirectory.mkdirs();

        // The Tomcat location property key is passed through, so the shared env-module code reads
        // the install path from it.
        modifyEnvModule("atlassian.idea.tomcat.location", resourceFile, imlFile, appServerDependency);
    }

    private void createTomcatXml() throws MojoExecutionException
    {
        File baseDir = executedProject.getBasedir();
        final File tomcatDir = new File(baseDir, "/tomcat_" + appServerDependency + "/conf/");
        tomcatDir.mkdirs();

        String resourceName = "tomcat-server.xml";
        try
        {
            final File tomcatServerXml = new File(tomcatDir, "/server.xml");
            Document document = readXmlDocument(resourceName);
            Element root = document.getRootElement();
            // The root Server element's port, Tomcat's shutdown port, takes the value of rmiPort.
            root.addAttribute("port", rmiPort);
            root.element("Service").element("Connector").addAttribute("port", appPort);
            // This rewrites the inherited field itself, so the slash-prefixed value stays on the
            // object after this method.
            contextPath = "/" + contextPath;
            Element context = root.element("Service").element("Engine").element("Host").element("Context");
            context.addAttribute("path", contextPath);
            //docBase is required for the server.xml context
            if (docBase == null)
                throw new MojoExecutionException("maven.war.src variable not set\nPlease set atlassian.idea.application.webapp.docbase variable your webapp directory (relative to the project root)");
            context.addAttribute("docBase", docBase);
            // Fills the Context's DataSource Resource from the JDBC settings.
            resourceRef(context);
            writeXmlDocument(tomcatServerXml, document);

            //Copy the bundled web.xml into the conf directory
            document = readXmlDocument("tomcat-web.xml");
            File tomcatWebXml = new File(tomcatDir, "/web.xml");
            writeXmlDocument(tomcatWebXml, document);
        }
        catch (MojoExecutionException e)
        {
            // Failures here, including a missing docBase, fail the goal.
            throw new MojoExecutionException("Could not write the Tomcat configuration in " + tomcatDir, e);
        }
    }

    private void resourceRef(Element root)
    {
        // An empty driver name leaves the Resource element untouched; otherwise the DataSource
        // Resource is found or created by its type attribute, and the settings are written onto
        // it.
        if (!driverName.equals(""))
        {         
            findElement(root, "Resource", "type", "javax.sql.DataSource")
                .addAttribute("name", jndiName)
                .addAttribute("username", username)
                .addAttribute("password", password)
                .addAttribute("driverClassName", driverName)
                .addAttribute("url", url)
                .addAttribute("auth", "Container");
        }
    }

}
