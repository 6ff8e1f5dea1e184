package com.atlassian.maven.plugins.pdk;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.maven.plugin.AbstractMojo;
import org.codehaus.plexus.util.FileUtils;

/**
 * Settings of the goals that install a plugin into a running server.
 */
public abstract class AtlassianPluginMojo extends AbstractMojo {
    /**
     * Base URL of the server, e.g. http://localhost:8080/confluence.
     *
     * @parameter expression="${serverUrl}"
     */
    protected String serverUrl;

    /**
     * @parameter expression="${user}"
     */
    protected String user;

    /**
     * @parameter expression="${pass}"
     */
    protected String pass;

    /**
     * Key of the plugin, as in its atlassian-plugin.xml.
     *
     * @parameter expression="${pluginKey}"
     */
    protected String pluginKey;

    /**
     * @parameter expression="${pluginFile}" default-value="${project.build.directory}/${project.build.finalName}.jar"
     */
    protected File pluginFile;

    /**
     * The server's plugins folder.
     *
     * @parameter expression="${pluginsHome}"
     */
    protected File pluginsHome;

    public void init(String user, String pass, String serverUrl, String pluginKey) {
        this.user = user;
        this.pass = pass;
        this.serverUrl = serverUrl;
        this.pluginKey = pluginKey;
    }

    /**
     * Copies the file into the folder; a failure is logged.
     */
    protected void copyFiles(File file, File folder) {
        try {
            FileUtils.copyFileToDirectory(file, folder);
            getLog().info("Copied " + file + " to " + folder);
        } catch (IOException e) {
            getLog().error("Could not copy " + file + " to " + folder + ": " + e.getMessage(), e);
        }
    }

    /**
     * Posts to an admin action of the server with the credentials as query parameters, and logs
     * the outcome.
     */
    protected void callAdminAction(String action, String parameters, String success) {
        final PostMethod method = new PostMethod(serverUrl + "/admin/" + action + ".action?os_username="
                + encode(user) + "&os_password=" + encode(pass) + parameters);
        try {
            final HttpClient client = new HttpClient();
            client.setConnectionTimeout(5000);
            final int response = client.executeMethod(method);
            if (response != HttpStatus.SC_OK) {
                getLog().error("Method failed: " + HttpStatus.getStatusText(response));
            } else {
                getLog().info(success + ": " + method.getResponseBodyAsString());
            }
        } catch (Exception ex) {
            getLog().error("Fatal Exception: " + ex.getMessage(), ex);
        } finally {
            method.releaseConnection();
        }
    }

    protected static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
