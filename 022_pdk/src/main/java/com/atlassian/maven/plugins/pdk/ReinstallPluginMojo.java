package com.atlassian.maven.plugins.pdk;

/**
 * This uninstalls an old copy of a plugin and reinstalls it by copying the plugin file into the
 * plugins home directory.
 * 
 * @goal reinstall
 */
public class ReinstallPluginMojo extends AtlassianPluginMojo {

    /**
     * Checks stop at the first missing setting and log only that one; no step runs unless all four
     * are present.
     */
    public void execute() {
        if (serverUrl == null || serverUrl.equals("")) {
            getLog().error("I am missing a URL to confluence.");
        } else if (user == null || user.equals("")) {
            getLog().error("I am missing a username to access confluence.");
        } else if (pass == null || pass.equals("")) {
            getLog().error("I am missing a password to access confluence.");
        } else if (pluginKey == null || pluginKey.equals("")) {
            getLog().error("I am missing a pluginKey to uninstall from confluence.");
        } else {
            UninstallPluginMojo uninstallCommand = new UninstallPluginMojo();
            uninstallCommand.init(user, pass, serverUrl, pluginKey);
            uninstallCommand.execute();

            // The old copy is uninstalled before the new file lands, and the rescan runs last,
            // after the copy.
            copyFiles(pluginFile, pluginsHome);

            RescanPluginsMojo rescanCommand = new RescanPluginsMojo();
            rescanCommand.init(user, pass, serverUrl, pluginKey);
            rescanCommand.execute();
        }
    }

}
