package com.atlassian.maven.plugins;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Base of the goals that set up an application server for the project in IDEA.
 */
public abstract class AbstractServer extends AbstractIdeaMojo
{
    /**
     * Sets up the server for the application-server module: the "appserver.module.dependency"
     * property, else the JIRA or Confluence webapp module, else the project itself.
     */
    protected void build() throws MojoExecutionException
    {
        initAtlassianVariables();
        String appServerDependency = atlassianProperties.getProperty("appserver.module.dependency");
        if (appServerDependency == null)
        {
            if (isJira)
            {
                appServerDependency = JIRA_APPSERVER_MODULE;
            }
            else if (isConfluence)
            {
                appServerDependency = CONFLUENCE_APPSERVER_MODULE;
            }
            else
            {
                appServerDependency = executedProject.getArtifactId();
            }
        }
        createApp(appServerDependency);
    }

    protected abstract void createApp(String appServerDependency) throws MojoExecutionException;
}
