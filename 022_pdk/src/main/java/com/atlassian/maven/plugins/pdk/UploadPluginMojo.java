/*
 * Checks the server URL, the credentials and the plugin file, then uninstalls any existing copy
 * and posts the file as a multipart form to the server's plugin upload action. Problems are only
 * logged, so the goal ends normally whether or not the upload works.
 */
package com.atlassian.maven.plugins.pdk;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.MultipartPostMethod;

/**
 * This uses the html based plugin upload. Also takes care of uninstalling the existing plugin
 * before uploading.
 * 
 * @goal uploadplugin
 */
public class UploadPluginMojo extends AtlassianPluginMojo {

    /**
     * The checks run in order, so only the first missing value is reported, and nothing is
     * uninstalled or uploaded.
     */
    public void execute() {
        if (serverUrl == null || serverUrl.equals("")) {
            getLog().error("I am missing a URL to confluence.");
        } else if (user == null || user.equals("")) {
            getLog().error("I am missing a username to access confluence.");
        } else if (pass == null || pass.equals("")) {
            getLog().error("I am missing a password to access confluence.");
        } else if (pluginFile == null || !pluginFile.exists() || !pluginFile.isFile()) {
            // When no file is configured at all, the message shows null in place of a path.
            getLog().error(
                "I am missing a plugin file to upload to confluence. Which should be : "
                    + (pluginFile == null ? null : pluginFile.getAbsolutePath())
            );
        } else {
            // Remove any existing copy of the plugin before uploading.
            UninstallPluginMojo uninstallCommand = new UninstallPluginMojo();
            uninstallCommand.init(user, pass, serverUrl, pluginKey);
            uninstallCommand.execute();

            HttpClient client = new HttpClient();
            // The credentials travel as query parameters, encoded like those of the other actions.
            final String urlLogin = serverUrl + "/admin/uploadplugin.action?os_username=" + encode(user)
                + "&os_password=" + encode(pass);
            MultipartPostMethod filePost = new MultipartPostMethod(urlLogin);
            try {
                // The file goes in the form part named "file_0", sent under its own file name.
                filePost.addParameter("file_0", pluginFile.getName(), pluginFile);

                // Limits only the wait for the connection to open, to 5000 milliseconds.
                client.setConnectionTimeout(5000);
                int response = client.executeMethod(filePost);

                // Any status but 200, redirects included, is logged as a failure.
                if (response != HttpStatus.SC_OK) {
                    getLog().error("Method failed: " + HttpStatus.getStatusText(response));
                } else {
                    getLog().info("Plugin Uploaded Successfully");
                }
            } catch (Exception ex) {
                // Logged rather than rethrown, so a failed upload does not stop the build.
                getLog().error("Fatal Exception: " + ex.getMessage(), ex);
                return;
            } finally {
                // Runs on success and on failure, so the connection is always released.
                filePost.releaseConnection();
            }
        }
    }

}
