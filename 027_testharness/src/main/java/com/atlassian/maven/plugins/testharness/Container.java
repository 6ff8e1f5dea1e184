/*
 * Holds the nested container configuration of the start-service goal: install and configuration
 * home, context, HTTP and control ports, JVM arguments, output log, container id, installer URL,
 * and the start and wait flags. Unset file and string values stay null and the mojos substitute
 * defaults. Ports and flags carry their defaults in the field initialisers as well as in the
 * parameter annotations.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.File;
import java.net.URL;

import org.apache.maven.model.Dependency;

public class Container
{
    /**
     * @parameter
     */
    private File containerHome;

    /**
     * @parameter
     */
    private String context;

    /**
     * @parameter default-value="8889"
     */
    private int controlPort = 8889;

    /**
     * @parameter default-value="8888"
     */
    private int httpPort = 8888;

    /**
     * The console output of the webapp from the servlet container will be written to this file
     * 
     * @parameter
     */
    private File outputLog;

    /**
     * @parameter
     */
    private String jvmArgs;

    /**
     * @parameter default-value="false"
     */
    private boolean wait = false;

    /**
     * @parameter default-value="true"
     */
    private boolean startService = true;

    /**
     * @parameter
     */
    private String containerId;

    /**
     * @parameter
     */
    private URL installerUrl;

    /**
     * @parameter
     */
    private Dependency[] dependencies = {};

    /**
     * Null unless configured; the Cargo mojo then uses <build dir>/<serviceName>/Container.
     */
    public File getContainerHome()
    {
        return containerHome;
    }

    public void setContainerHome(File containerHome)
    {
        this.containerHome = containerHome;
    }

    /**
     * Null unless configured; the Cargo mojo then deploys with the empty string as context.
     */
    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }

    /**
     * Sent to Cargo as cargo.rmi.port.
     */
    public int getControlPort()
    {
        return controlPort;
    }

    public void setControlPort(int controlPort)
    {
        this.controlPort = controlPort;
    }

    /**
     * Sent to Cargo as cargo.servlet.port.
     */
    public int getHttpPort()
    {
        return httpPort;
    }

    public void setHttpPort(int httpPort)
    {
        this.httpPort = httpPort;
    }

    /**
     * Null unless configured; the mojo then writes to <build dir>/<serviceName>/output.log.
     */
    public File getOutputLog()
    {
        return outputLog;
    }

    public void setOutputLog(File outputLog)
    {
        this.outputLog = outputLog;
    }

    /**
     * When null, no cargo.jvmargs property is set at all.
     */
    public String getJvmArgs()
    {
        return jvmArgs;
    }

    public void setJvmArgs(String jvmArgs)
    {
        this.jvmArgs = jvmArgs;
    }

    /**
     * When true, the goal blocks after starting until the container stops.
     */
    public boolean getWait()
    {
        return wait;
    }

    public void setWait(boolean wait)
    {
        this.wait = wait;
    }

    /**
     * When false, execute logs a message and returns before any files are touched.
     */
    public boolean getStartService()
    {
        return startService;
    }

    public void setStartService(boolean startService)
    {
        this.startService = startService;
    }

    public String getContainerId()
    {
        return containerId;
    }

    public void setContainerId(String containerId)
    {
        this.containerId = containerId;
    }

    public URL getInstallerUrl()
    {
        return installerUrl;
    }

    public void setInstallerUrl(URL installerUrl)
    {
        this.installerUrl = installerUrl;
    }

    public void setDependencies(Dependency[] dependencies)
    {
        this.dependencies = dependencies;
    }

    public Dependency[] getDependencies()
    {
        return dependencies;
    }
}
