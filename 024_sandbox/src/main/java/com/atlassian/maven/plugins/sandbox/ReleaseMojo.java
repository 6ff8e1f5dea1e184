/*
 * Builds a sandboxed release by driving the release plugin's prepare and perform goals. For a
 * snapshot project, execute first prompts for any missing release and development versions,
 * validates them and stores sandbox metadata: the tag URLs go to the sandbox service, and the SCM
 * connections, workspace and branch become sandbox properties that the promote goal later reads.
 * For other versions it only computes the tag URLs. Each goal's configuration starts from the
 * project's pluginManagement entry for the release plugin, filtered to that goal's parameters. One
 * of the two Function fields then extends it before MojoExecutor runs the goal.
 */
package com.atlassian.maven.plugins.sandbox;

import com.atlassian.maven.plugins.sandbox.scm.ScmHandler;
import com.atlassian.maven.plugins.sandbox.scm.ScmHandlerFactory;
import com.atlassian.maven.plugins.sandbox.scm.ScmRoHandler;
import com.google.common.base.Function;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.shared.release.versions.DefaultVersionInfo;
import org.apache.maven.shared.release.versions.VersionInfo;
import org.apache.maven.shared.release.versions.VersionParseException;
import org.codehaus.plexus.components.interactivity.Prompter;
import org.codehaus.plexus.components.interactivity.PrompterException;
import org.codehaus.plexus.util.StringUtils;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.jetbrains.annotations.Nullable;
import org.twdata.maven.mojoexecutor.MojoExecutor;

/**
 * Mojo used to build up a sandboxed release from a sandbox projects pom.xml
 *
 * @goal release
 */
public class ReleaseMojo extends AbstractSandboxMojo {
    /**
     * Used for prompting user on versions to use
     *
     * @component
     */
    private Prompter prompter;

    /**
     * @parameter property="sandbox.developmentVersion"
     */
    private String developmentVersion;

    /**
     * @parameter property="sandbox.releaseVersion"
     */
    private String releaseVersion;

    /**
     * @parameter
     */
    private String extraArguments;

    /**
     * @parameter
     */
    private String extraPrepareArguments;

    /**
     * @parameter
     */
    private String extraPerformArguments;

    /**
     * Both tag URLs are filled in execute, either by storeSandboxMetadata or directly, and are
     * used for the stored metadata and the closing help text.
     */
    private String sandboxTagUrl;
    private String releaseTagUrl;
    private ScmHandler scmDevHandler;
    private ScmRoHandler scmReadOnlyHandler;

    /**
     * Copies the given configuration and adds one arguments element that passes the release
     * profile and the sandbox settings to the perform build. The string starts with a space, e.g.
     * " -Prelease -Dsandbox.repositoryUrl=... -Dsandbox.key=abc ...". Custom settings,
     * perform-only arguments and shared extra arguments follow when they are not empty.
     */
    private final Function<Xpp3Dom, Xpp3Dom> addConfigurationForPerform = new Function<Xpp3Dom, Xpp3Dom>() {
        public Xpp3Dom apply(Xpp3Dom configuration) {
            final StringBuilder sb = new StringBuilder();
            sb.append(" -Prelease");
            sb.append(" -Dsandbox.repositoryUrl=").append(getSandboxRepositoryUrl());
            sb.append(" -Dsandbox.key=").append(getSandboxKey());
            sb.append(" -Dsandbox.repositoryBaseUrl=").append(getMavenRepositoryBaseUrl());
            sb.append(" -Dsandbox.promoterUrl=").append(getPromoterUrl());

            final String customSettingsArgument = getCustomSettingsArgument();
            if (StringUtils.isNotEmpty(customSettingsArgument)) {
                sb.append(" ").append(customSettingsArgument);
            }

            if (StringUtils.isNotEmpty(extraPerformArguments)) {
                sb.append(" ").append(extraPerformArguments);
            }

            if (StringUtils.isNotEmpty(extraArguments)) {
                sb.append(" ").append(extraArguments);
            }

            final Xpp3Dom finalConfiguration = new Xpp3Dom(configuration);
            finalConfiguration.addChild(MojoExecutor.element("arguments", sb.toString()).toDom());

            getLog().info(finalConfiguration.toString());

            return finalConfiguration;
        }
    };

    /**
     * Adds the versions, tag name and arguments only when both versions are non-empty. Otherwise
     * the copy of the managed configuration is returned unchanged, which happens when a
     * non-snapshot run starts without -Dsandbox.releaseVersion and -Dsandbox.developmentVersion.
     * Extra arguments come here in shared-then-prepare order, the reverse of perform.
     */
    final Function<Xpp3Dom, Xpp3Dom> addConfigurationForPrepare = new Function<Xpp3Dom, Xpp3Dom>() {
        public Xpp3Dom apply(Xpp3Dom configuration) {
            final StringBuilder sb = new StringBuilder();

            final String customSettingsArgument = getCustomSettingsArgument();
            if (StringUtils.isNotEmpty(customSettingsArgument)) {
                sb.append(" ").append(customSettingsArgument);
            }

            if (StringUtils.isNotEmpty(extraArguments)) {
                sb.append(" ").append(extraArguments);
            }

            if (StringUtils.isNotEmpty(extraPrepareArguments)) {
                sb.append(" ").append(extraPrepareArguments);
            }

            final Xpp3Dom finalConfiguration = new Xpp3Dom(configuration);
            if (StringUtils.isNotEmpty(developmentVersion) && StringUtils.isNotEmpty(releaseVersion)) {
                finalConfiguration.addChild(MojoExecutor.element("releaseVersion", releaseVersion).toDom());
                finalConfiguration.addChild(MojoExecutor.element("developmentVersion", developmentVersion).toDom());
                // The tag is sandbox-<key>, e.g. sandbox-abc, the same name that sandboxTagUrl is
                // built from.
                finalConfiguration.addChild(MojoExecutor.element("tag", getTagName()).toDom());
                finalConfiguration.addChild(MojoExecutor.element("arguments", sb.toString()).toDom());
            }

            return finalConfiguration;
        }
    };

    public void execute() throws MojoExecutionException, MojoFailureException {
        getLog().info("extra arguments: [" + extraArguments + "]");
        scmDevHandler = ScmHandlerFactory.createScmUtils(getLog(), getProject().getScm());
        scmReadOnlyHandler = ScmHandlerFactory.createScmRoUtils(getLog(), getProject().getScm());

        checkSandboxKeySpecified();

        // A snapshot version means a fresh release; the versions must be fixed and the metadata
        // stored before prepare runs, because the prepare configuration reads them.
        if (isPromptAndMetadataStorageRequired()) {
            getLog().info("Staging release at " + getRepositorySandboxUrl());

            promptForVersions();
            validateReleaseAndDevelopmentVersions();
            storeSandboxMetadata();
        } else {
            sandboxTagUrl = scmReadOnlyHandler.getTagString(getTagName());
            // The release tag is artifactId-releaseVersion, e.g. foo-1.2; here releaseVersion is
            // whatever the -D parameter supplied.
            releaseTagUrl = scmReadOnlyHandler.getTagString(getProject().getArtifactId() + "-" + releaseVersion);
        }

        // Prepare must run before perform, and both run with the session set non-interactive; the
        // versions reach prepare through its configuration instead.
        makeSessionNonInteractive();
        executeMojoWithConfig(RELEASE_PLUGIN, "prepare", addConfigurationForPrepare);
        executeMojoWithConfig(RELEASE_PLUGIN, "perform", addConfigurationForPerform);

        printPostReleaseHelp();
    }

    /**
     * Builds the configuration once per goal: the filtered managed configuration is handed to the
     * goal's Function, and the result is executed in the current project and session.
     */
    private void executeMojoWithConfig(Plugin plugin, String goal, Function<Xpp3Dom, Xpp3Dom> addConfigurationForGoal) throws MojoExecutionException {
        getLog().info("Executing '" + goal + "' goal of plugin " + plugin.getKey() + " " + plugin.getVersion());
        final Xpp3Dom mojoConfiguration = getMojoConfiguration(plugin, goal);
        final Xpp3Dom configuration = addConfigurationForGoal.apply(mojoConfiguration);
        getLog().debug(configuration.toString());

        MojoExecutor.executeMojo(plugin, MojoExecutor.goal(goal), configuration,
                MojoExecutor.executionEnvironment(getProject(), getSession(), getBuildPluginManager()));
    }

    /**
     * Keeps only those managed parameters whose element name matches a parameter name or alias of
     * the goal, so settings meant for another goal of the plugin are not passed. Without a managed
     * entry it uses an empty configuration. If the mojo descriptor cannot be loaded, it logs a
     * warning and passes the whole managed configuration.
     */
    private Xpp3Dom getMojoConfiguration(Plugin plugin, String goal) {
        final Xpp3Dom managedPluginConfiguration = getManagedConfiguration(plugin);
        if (managedPluginConfiguration == null) {
            return MojoExecutor.configuration();
        }

        try {
            final MojoDescriptor mojoDescriptor = getBuildPluginManager().getMojoDescriptor(plugin, goal, getProject().getRemotePluginRepositories(),
                    getSession().getRepositorySession());
            final Collection<String> mojoParams = new HashSet<String>();
            for (Parameter parameter : mojoDescriptor.getParameters()) {
                mojoParams.add(parameter.getName());
                mojoParams.add(parameter.getAlias());
            }
            final Xpp3Dom configFilteredForMojo = MojoExecutor.configuration();
            for (Xpp3Dom managedParam : managedPluginConfiguration.getChildren()) {
                if (mojoParams.contains(managedParam.getName())) {
                    configFilteredForMojo.addChild(managedParam);
                }
            }
            return configFilteredForMojo;
        } catch (Exception e) {
            getLog().warn("Cannot get mojo parameters for " + plugin.getKey() + " " + goal, e);
            return managedPluginConfiguration;
        }
    }

    @Nullable
    private Xpp3Dom getManagedConfiguration(Plugin plugin) {
        final PluginManagement pluginManagement = getProject().getPluginManagement();
        if (pluginManagement == null) {
            return null;
        }
        final Map<String, Plugin> pluginsAsMap = pluginManagement.getPluginsAsMap();
        final Plugin managedPlugin = pluginsAsMap.get(plugin.getKey());
        // The plugin is not managed, so there is no configuration to inherit
        if (managedPlugin == null) {
            return null;
        }
        final Xpp3Dom managedConfiguration = (Xpp3Dom) managedPlugin.getConfiguration();
        return managedConfiguration == null ? MojoExecutor.configuration() : new Xpp3Dom(managedConfiguration);
    }

    private boolean isPromptAndMetadataStorageRequired() throws MojoFailureException {
        try {
            // Parses the project version with the release plugin's version rules; an unparsable
            // version fails the build.
            return new DefaultVersionInfo(getProject().getVersion()).isSnapshot();
        } catch (VersionParseException e) {
            throw new MojoFailureException(e.getMessage(), e);
        }
    }

    /**
     * Prompts only for versions not already given, and pressing enter accepts the default. The
     * release default drops the snapshot suffix of the project version, e.g. 1.2-SNAPSHOT gives
     * 1.2. The development default is the next snapshot after the chosen release, e.g. 1.2 gives
     * 1.3-SNAPSHOT.
     */
    private void promptForVersions() throws MojoFailureException {
        VersionInfo currentVersionInfo;

        if (StringUtils.isEmpty(releaseVersion) || StringUtils.isEmpty(developmentVersion)) {
            getLog().info("Press enter to accept defaults");
        }

        try {
            if (StringUtils.isEmpty(releaseVersion)) {
                currentVersionInfo = new DefaultVersionInfo(getProject().getVersion());
                releaseVersion = prompter.prompt("What is the release version for \"" + getProject().getName() + "\"?", currentVersionInfo.getReleaseVersionString());
            }
            if (StringUtils.isEmpty(developmentVersion)) {
                // Parsed from the release version just chosen, not from the project version, so an
                // edited release answer shifts the development default.
                currentVersionInfo = new DefaultVersionInfo(releaseVersion);
                developmentVersion = currentVersionInfo.getNextVersion().getSnapshotVersionString();
                developmentVersion = prompter.prompt("What is the new development version for \"" + getProject().getName() + "\"?", developmentVersion);
            }
        } catch (VersionParseException e) {
            throw new MojoFailureException(e.getMessage(), e);
        } catch (PrompterException e) {
            throw new MojoFailureException(e.getMessage(), e);
        }
    }

    /**
     * Empty values pass. A development version without -SNAPSHOT raises MojoFailureException,
     * while a release version with it raises MojoExecutionException.
     */
    private void validateReleaseAndDevelopmentVersions() throws MojoFailureException, MojoExecutionException {
        if (StringUtils.isNotEmpty(developmentVersion) && !developmentVersion.endsWith("-SNAPSHOT")) {
            throw new MojoFailureException("-Dsandbox.developmentVersion should end with -SNAPSHOT");
        }
        if (StringUtils.isNotEmpty(releaseVersion)) {
            if (releaseVersion.endsWith("-SNAPSHOT")) {
                throw new MojoExecutionException("-Dsandbox.releaseVersion should NOT end with -SNAPSHOT");
            }
        }
    }

    /**
     * Stores the tag URLs with the sandbox service, and the SCM connections, workspace and branch
     * as sandbox properties. PromoteMojo later reads the developer connection, workspace and
     * branch to check its own workspace before tagging.
     */
    private void storeSandboxMetadata() throws MojoFailureException {
        sandboxTagUrl = scmReadOnlyHandler.getTagString(getTagName());
        releaseTagUrl = scmReadOnlyHandler.getTagString(getProject().getArtifactId() + "-" + releaseVersion);

        getLog().info("Release will be tagged at '" + sandboxTagUrl + "'");
        getSandboxService().storeReleaseMetadata(getSandboxKey(), sandboxTagUrl, releaseTagUrl);

        final String readOnlyConnection = getProject().getScm().getConnection();
        // The read-only connection is stored only when it is not blank, whereas the developer
        // connection below is written whatever its value.
        setPropertyIfNotBlank(SandboxMetadataProperties.SCM_CONNECTION, readOnlyConnection);

        final String readWriteConnection = getProject().getScm().getDeveloperConnection();
        setProperty(SandboxMetadataProperties.SCM_DEVELOPER_CONNECTION, readWriteConnection);

        setProperty(SandboxMetadataProperties.WORKSPACE, getWorkspace());
        String branchName;
        try {
            branchName = scmDevHandler.getBranch();
        } catch (ScmException e) {
            throw new MojoFailureException("Unable to retrieve branch name", e);
        }
        setProperty(SandboxMetadataProperties.BRANCH, branchName);

        getLog().info("Successfully stored the release metadata.");
    }

    /**
     * Identifies the machine and directory of this build as host:directory, e.g.
     * buildbox:/home/dev/project; a host name that cannot be resolved becomes unknown.
     */
    String getWorkspace() {
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostName = "unknown";
        }
        return hostName + ":" + getSession().getExecutionRootDirectory();
    }

    private String getTagName() {
        return "sandbox-" + getSandboxKey();
    }

    /**
     * Logs the sandbox, both tag URLs and the promote command line; the release tag URL names a
     * tag that only the promote goal creates.
     */
    private void printPostReleaseHelp() {
        printLine();
        getLog().info("Release has been successfully built");
        printLine();
        printBlankLine();
        getLog().info("Sandbox: " + getRepositorySandboxUrl());
        getLog().info("Sandbox Tag: '" + sandboxTagUrl + "'");
        getLog().info("Release Tag: '" + releaseTagUrl + "' (Does not exist until the release is promoted)");
        printBlankLine();
        printLine();
        getLog().info("To promote your release (after manual validation) run:");
        getLog().info("\tmvn sandbox:promote -Dsandbox.key=" + getSandboxKey());
        printLine();
    }

    private void printLine() {
        getLog().info("------------------------------------------------------------------------");
    }

    private void printBlankLine() {
        getLog().info("");
    }
}
