package com.atlassian.maven.plugins.sandbox;

import com.atlassian.sandbox.promotion.api.FolderSandboxService;
import com.atlassian.sandbox.promotion.api.SandboxService;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.File;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.crypto.DefaultSettingsDecryptionRequest;
import org.apache.maven.settings.crypto.SettingsDecrypter;
import org.apache.maven.settings.crypto.SettingsDecryptionResult;
import org.codehaus.plexus.util.StringUtils;
import org.twdata.maven.mojoexecutor.MojoExecutor;

/**
 * Base of the sandbox goals: the sandbox key, the sandbox and real repositories, the sandbox
 * service and the metadata it keeps for each sandbox.
 */
public abstract class AbstractSandboxMojo extends AbstractMojo {
    protected static final Plugin RELEASE_PLUGIN = MojoExecutor.plugin(
            MojoExecutor.groupId("org.apache.maven.plugins"),
            MojoExecutor.artifactId("maven-release-plugin"),
            MojoExecutor.version("2.5.3"));

    /**
     * @parameter default-value="${project}"
     * @required
     * @readonly
     */
    private MavenProject project;

    /**
     * @parameter default-value="${session}"
     * @required
     * @readonly
     */
    private MavenSession session;

    /**
     * @component
     */
    private BuildPluginManager buildPluginManager;

    /**
     * @component
     */
    private SettingsDecrypter settingsDecrypter;

    /**
     * The sandbox, else the one of the build server's environment.
     *
     * @parameter property="sandbox.key"
     */
    private String sandboxKey;

    /**
     * Root of the sandbox repositories; the sandbox of a key is the folder of that name in it.
     *
     * @parameter property="sandbox.repositoryUrl" default-value="https://maven.repo.example/sandbox/"
     */
    private String sandboxRepositoryUrl;

    /**
     * The real repository that promoted releases go to.
     *
     * @parameter property="sandbox.repositoryBaseUrl" default-value="https://maven.repo.example/"
     */
    private String mavenRepositoryBaseUrl;

    /**
     * Where the sandbox service keeps the state of the sandboxes.
     *
     * @parameter property="sandbox.promoterUrl" default-value="https://promoter.example/"
     */
    private String promoterUrl;

    /**
     * The settings server with the credentials of the sandbox service.
     *
     * @parameter property="sandbox.serverId" default-value="sandbox"
     */
    private String serverId;

    /**
     * Sandbox tag to release tag, for the releases in the sandbox.
     */
    protected final Supplier<Map<String, String>> sandbox2releaseTags = Suppliers.memoize(new Supplier<Map<String, String>>() {
        public Map<String, String> get() {
            return getSandboxService().getReleaseTags(getSandboxKey());
        }
    });

    public MavenProject getProject() {
        return project;
    }

    public MavenSession getSession() {
        return session;
    }

    public BuildPluginManager getBuildPluginManager() {
        return buildPluginManager;
    }

    protected void checkSandboxKeySpecified() throws MojoFailureException {
        if (StringUtils.isEmpty(getSandboxKey())) {
            throw new MojoFailureException("No sandbox key given: specify -Dsandbox.key=<key>");
        }
    }

    protected String getSandboxKey() {
        return StringUtils.isEmpty(sandboxKey) ? BambooContext.getSandboxId() : sandboxKey;
    }

    protected String getSandboxRepositoryUrl() {
        return sandboxRepositoryUrl;
    }

    /**
     * Whitespace is stripped only from a non-empty value.
     */
    protected String getSandboxRepositoryRootUrl() {
        return StringUtils.isEmpty(sandboxRepositoryUrl) ? sandboxRepositoryUrl : StringUtils.strip(sandboxRepositoryUrl);
    }

    /**
     * The sandbox repository of the key: the root URL, a slash, the key and a slash.
     */
    protected String getRepositorySandboxUrl() {
        final String url = getSandboxRepositoryRootUrl();
        return (url.endsWith("/") ? url : url + "/") + getSandboxKey() + "/";
    }

    protected String getMavenRepositoryBaseUrl() {
        return mavenRepositoryBaseUrl;
    }

    protected String getPromoterUrl() {
        return promoterUrl;
    }

    /**
     * The -s argument naming this build's user settings, for the builds the release forks.
     */
    protected String getCustomSettingsArgument() {
        final File settings = session.getRequest().getUserSettingsFile();
        return settings != null && settings.isFile() ? "-s " + settings.getAbsolutePath() : "";
    }

    protected void makeSessionNonInteractive() {
        session.getRequest().setInteractiveMode(false);
        session.getSettings().setInteractiveMode(false);
    }

    protected SandboxService getSandboxService() {
        return new FolderSandboxService(getPromoterUrl());
    }

    protected Server getServer() throws MojoFailureException {
        final Server server = session.getSettings().getServer(serverId);
        if (server == null) {
            throw new MojoFailureException("No server '" + serverId + "' in the settings: it holds the credentials of the sandbox service");
        }
        return server;
    }

    protected String decryptPasswordIfNecessary(String password) throws MojoFailureException {
        final Server server = new Server();
        server.setId(serverId);
        server.setPassword(password);
        final SettingsDecryptionResult result = settingsDecrypter.decrypt(new DefaultSettingsDecryptionRequest(server));
        if (!result.getProblems().isEmpty()) {
            throw new MojoFailureException("Unable to decrypt the password of server '" + serverId + "': " + result.getProblems());
        }
        return result.getServer().getPassword();
    }

    protected Properties getProperties() throws MojoFailureException {
        return getSandboxService().getProperties(getSandboxKey());
    }

    protected String getProperty(String name) throws MojoFailureException {
        return getProperties().getProperty(name);
    }

    protected void setProperty(String name, String value) throws MojoFailureException {
        getSandboxService().setProperty(getSandboxKey(), name, value);
    }

    protected void setPropertyIfNotBlank(String name, String value) throws MojoFailureException {
        if (StringUtils.isNotBlank(value)) {
            setProperty(name, value);
        }
    }
}
