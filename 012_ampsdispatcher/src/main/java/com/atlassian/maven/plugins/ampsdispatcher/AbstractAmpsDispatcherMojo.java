/*
 * findProductPlugin picks the product plugin from the build plugins, and execute loads that
 * plugin's descriptor and looks up the goal that has the running goal's name. It then builds a
 * configuration from the goal's parameter defaults, overlaid with the plugin's POM values. The
 * goal runs through BuildPluginManager in the current session. Failures other than Mojo exceptions
 * are wrapped with the plugin key and goal.
 */
package com.atlassian.maven.plugins.ampsdispatcher;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.lifecycle.internal.MojoDescriptorCreator;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecution;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Runs, in the current session, the goal of the same name as the running one on the product plugin
 * that the project declares in its build plugins, with that plugin's configuration from the POM.
 */
public abstract class AbstractAmpsDispatcherMojo extends AbstractMojo {
    private static final String PRODUCT_PLUGIN_GROUP_ID = "com.atlassian.maven.plugins";
    /**
     * String.matches anchors the whole artifact id, so maven-jira-plugin matches but
     * maven-jira-plugin-extra does not.
     */
    private static final String PRODUCT_PLUGIN_ARTIFACT_ID = "maven-(amps|crowd|bamboo|confluence|fecru|jira|refapp)-plugin";

    /**
     * Filled by Maven from the build context. readonly keeps a POM from setting it.
     */
    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    @Parameter(defaultValue = "${session}", required = true, readonly = true)
    private MavenSession session;

    /**
     * Gives the running goal's name, which is also the goal invoked on the product plugin.
     */
    @Parameter(defaultValue = "${mojoExecution}", required = true, readonly = true)
    private MojoExecution mojoExecution;

    @Component
    private BuildPluginManager pluginManager;

    public void execute() throws MojoExecutionException, MojoFailureException {
        final Plugin plugin = findProductPlugin();
        final String goal = mojoExecution.getGoal();
        try {
            // Resolves the plugin through the project's remote plugin repositories and the
            // session's repository session. Resolution failures fall into the generic catch below.
            final PluginDescriptor pluginDescriptor = pluginManager.loadPlugin(plugin,
                    project.getRemotePluginRepositories(), session.getRepositorySession());
            final MojoDescriptor mojoDescriptor = pluginDescriptor.getMojo(goal);
            // A product plugin without a goal of this name is reported as a
            // MojoExecutionException, which the first catch rethrows unchanged.
            if (mojoDescriptor == null) {
                throw new MojoExecutionException("The plugin " + plugin.getKey() + " has no goal " + goal);
            }
            // As Maven does for its own executions: the POM's values of the goal's parameters over
            // the goal's defaults, and nothing the goal does not declare.
            final Xpp3Dom pomConfiguration = (Xpp3Dom) plugin.getConfiguration();
            final Xpp3Dom configuration = new Xpp3Dom("configuration");
            // convert yields one child per parameter the goal declares, holding its default, so
            // parameters the goal does not declare never reach the configuration.
            for (Xpp3Dom parameter : MojoDescriptorCreator.convert(mojoDescriptor).getChildren()) {
                // With no plugin-level configuration in the POM, every parameter keeps its
                // default.
                final Xpp3Dom value = pomConfiguration == null ? null : pomConfiguration.getChild(parameter.getName());
                // The POM value is copied and made dominant, so merging does not alter the POM
                // model's node; missing parts are filled from the default. For example, a POM
                // value of jira over a default expression keeps jira.
                configuration.addChild(value == null ? parameter : Xpp3Dom.mergeXpp3Dom(new Xpp3Dom(value), parameter));
            }
            getLog().info("Dispatching to " + plugin.getKey() + ":" + plugin.getVersion() + ":" + goal);
            // Runs inside the current session, so the goal sees the same projects and properties
            // as this build.
            pluginManager.executeMojo(session, new MojoExecution(mojoDescriptor, configuration));
        } catch (MojoExecutionException | MojoFailureException e) {
            // Rethrown as is, so Maven reports the goal's own failure and keeps the distinction
            // between a failure and an execution error.
            throw e;
        } catch (Exception e) {
            // Anything else, such as a resolution or class-loading error, is wrapped with the
            // plugin key, the goal and the cause's message.
            throw new MojoExecutionException("Could not run " + plugin.getKey() + ":" + goal + ": " + e.getMessage(), e);
        }
    }

    private Plugin findProductPlugin() throws MojoExecutionException {
        // Build plugins come in POM order, so when two product plugins are declared the first one
        // wins.
        for (Plugin plugin : project.getBuildPlugins()) {
            if (PRODUCT_PLUGIN_GROUP_ID.equals(plugin.getGroupId())
                    && plugin.getArtifactId().matches(PRODUCT_PLUGIN_ARTIFACT_ID)) {
                return plugin;
            }
        }
        // No match fails the build, naming the expected coordinates pattern and the project id.
        throw new MojoExecutionException("No product plugin found: declare one of "
                + PRODUCT_PLUGIN_GROUP_ID + ":" + PRODUCT_PLUGIN_ARTIFACT_ID + " in the build plugins of " + project.getId());
    }
}
