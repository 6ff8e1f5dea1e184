package com.atlassian.maven.plugins.pdk;

/**
 * Asks the server to uninstall the plugin {@code pluginKey}. Not a goal of its own.
 */
public class UninstallPluginMojo extends AtlassianPluginMojo {
    public void execute() {
        callAdminAction("uninstallplugin", "&pluginKey=" + encode(pluginKey), "Plugin " + pluginKey + " uninstalled");
    }
}
