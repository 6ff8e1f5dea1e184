package com.atlassian.maven.plugins.pdk;

/**
 * Asks the server to rescan its plugins folder. Not a goal of its own.
 */
public class RescanPluginsMojo extends AtlassianPluginMojo {
    public void execute() {
        callAdminAction("rescanplugins", "", "Plugins rescanned");
    }
}
