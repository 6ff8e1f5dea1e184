/*
 * Promotes artifacts that were deployed to an Artifactory staging repository, once the Maven
 * session ends. The listener is installed in place of the request's own execution listener and
 * forwards every event to that wrapped listener. At session end, it acts only if the build had no
 * exceptions and projects enable both staging and promotion. It then reads the promotion
 * parameters from project properties into fields and decrypts the server password. For each target
 * repository, it runs an AQL search for staged items and moves each hit through the REST move API.
 * Any failure is recorded on the session result and rethrown as ArtifactoryPromoteException.
 */
package com.atlassian.maven.plugins.artifactory.staging;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.maven.execution.AbstractExecutionListener;
import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.ExecutionListener;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.project.MavenProject;
import org.apache.maven.settings.Server;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.annotations.Requirement;
import org.codehaus.plexus.logging.Logger;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcher;
import org.sonatype.plexus.components.sec.dispatcher.SecDispatcherException;

import static com.atlassian.maven.plugins.artifactory.staging.Constants.*;

@Component(role = ArtifactoryStagingExecutionListener.class, hint = "default")
public class ArtifactoryStagingExecutionListener extends AbstractExecutionListener {
    @Requirement
    Logger logger;

    /**
     * Path of the AQL search endpoint, appended to artifactoryUrl.
     */
    private static final String ARTIFACTORY_REST_API = "/api/search/aql";
    /**
     * Placeholders are filled in order with the staging repo, the uuid and the target repo. The
     * query matches items in the staging repo whose two staging properties equal the uuid and
     * target repo that the mojo put in the deploy URL.
     */
    private static final String AQL_TEMPLATE = "items.find({\"repo\":{\"$eq\":\"%s\"},\"@artifactory.staging.uuid\":{\"$eq\":\"%s\"},\"@artifactory.staging.targetRepository\":{\"$eq\":\"%s\"}})";

    /**
     * These fields are filled by getPromoteParams and read by the search and move methods, so
     * getPromoteParams must run first.
     */
    private String artifactoryUrl;
    private Server server;
    private String uuid;
    private String stagingRepo;
    /**
     * A set, so a target repository named by several modules is searched and moved only once. It
     * is never cleared, so entries stay for the life of this instance.
     */
    private Set<String> targetRepos = Sets.newHashSet();

    @Requirement
    private SecDispatcher secDispatcher;
    /**
     * The listener that was on the request before this one was installed; each callback forwards
     * to it when it is non-null.
     */
    private ExecutionListener wrappedListener;

    @Override
    public void sessionEnded(final ExecutionEvent executionEvent) {
        Preconditions.checkNotNull(executionEvent);
        final MavenSession session = executionEvent.getSession();
        try {
            // A build that already failed is never promoted.
            if (!session.getResult().hasExceptions()) {
                // Each check scans all projects on its own, so staging may be "true" on one
                // project and promotion on another and both still pass.
                if (isArtifactoryStagingEnabled(session) && isArtifactoryPromotionEnabled(session)) {
                    logger.debug("Artifactory staging is enabled, promoting staged artifacts now");
                    promoteArtifacts(session);
                } else {
                    logger.debug("Artifactory staging is not enabled.");
                }
            } else {
                logger.debug("Skipping artifactory staging as maven build fails");
            }
        } catch (Throwable t) {
            // Recording the throwable marks the Maven result as failed before it is rethrown
            // wrapped.
            session.getResult().addException(t);
            throw new ArtifactoryPromoteException(t);
        } finally {
            // Runs in finally, so the wrapped listener still gets sessionEnded when promotion
            // throws.
            if (wrappedListener != null) {
                wrappedListener.sessionEnded(executionEvent);
            }
        }
    }

    /**
     * LifecycleParticipant calls this with the request's previous listener before it installs this
     * one.
     */
    public void setWrappedListener(final ExecutionListener wrappedListener) {
        this.wrappedListener = wrappedListener;
    }

    /**
     * True if any project has the property set to "true", in any case. A missing property gives
     * null, and equalsIgnoreCase(null) is false, so that project is not counted.
     */
    private boolean isArtifactoryStagingEnabled(final MavenSession session) {
        for (final MavenProject project : session.getProjects()) {
            if ("true".equalsIgnoreCase(project.getProperties().getProperty(ARTIFACTORY_STAGING_ENABLED))) {
                return true;
            }
        }
        return false;
    }

    private boolean isArtifactoryPromotionEnabled(final MavenSession session) {
        for (final MavenProject project : session.getProjects()) {
            if ("true".equalsIgnoreCase(project.getProperties().getProperty(ARTIFACTORY_PROMOTION_ENABLED))) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    protected void promoteArtifacts(final MavenSession session) {
        // The order is required: searchAndPromote uses the fields that getPromoteParams sets.
        getPromoteParams(session);
        searchAndPromote();
    }

    @VisibleForTesting
    protected void getPromoteParams(final MavenSession session) {
        String serverId = null;
        boolean stagingEnabled = false;
        // Each staging-enabled project overwrites uuid, stagingRepo, artifactoryUrl and serverId,
        // so the last such project in session order sets them. Target repositories are collected
        // from all such projects. LifecycleParticipant gives every project the same uuid.
        for (final MavenProject project : session.getProjects()) {
            if ("true".equalsIgnoreCase(project.getProperties().getProperty(ARTIFACTORY_STAGING_ENABLED))) {
                stagingEnabled = true;
                uuid = project.getProperties().getProperty(ARTIFACTORY_STAGING_UUID);
                targetRepos.add(project.getProperties().getProperty(ARTIFACTORY_TARGET_REPOSITORY));
                stagingRepo = project.getProperties().getProperty(ARTIFACTORY_STAGING_REPOSITORY);
                artifactoryUrl = project.getProperties().getProperty(ARTIFACTORY_STAGING_ARTIFACTORY_URL);
                serverId = project.getProperties().getProperty(ARTIFACTORY_STAGING_SERVER_ID);
            }
        }
        // If no project enabled staging, serverId stays null here, and the lookup result decides
        // the next check.
        server = session.getSettings().getServer(serverId);
        if (stagingEnabled) {
            assert StringUtils.isNotBlank(uuid);
            assert StringUtils.isNotBlank(stagingRepo);
            assert StringUtils.isNotBlank(artifactoryUrl);
            assert server != null;
        }
        // A missing settings entry stops promotion with the id in the message.
        if (server == null) {
            throw new ArtifactoryPromoteException("No server '" + serverId + "' in the settings");
        }
        try {
            // The field is replaced by a copy that holds the decrypted password, which the HTTP
            // credential setup uses.
            server = decrypt(server);
        } catch (final SecDispatcherException e) {
            throw new ArtifactoryPromoteException(e);
        }
    }

    /**
     * The copy carries only the username and the decrypted password; no other server settings are
     * copied.
     */
    private Server decrypt(final Server server) throws SecDispatcherException {
        final Server result = new Server();
        result.setUsername(server.getUsername());
        result.setPassword(secDispatcher.decrypt(server.getPassword()));
        return result;
    }

    private void searchAndPromote() {
        logger.info("Promoting artifacts");
        // Each target repo is searched and then moved in turn. An exception stops the loop, so
        // later repos are left in staging.
        for (final String targetRepo : targetRepos) {
            final List<String> artifacts = searchArtifacts(targetRepo);
            moveArtifacts(artifacts, targetRepo);
        }
        logger.info("Successfully promoting all artifacts");
    }

    private List<String> searchArtifacts(final String targetRepo) {
        final List<String> result = Lists.newArrayList();

        // A new client is made per search and closed in the finally block.
        final CloseableHttpClient client = getCloseableHttpClient();
        final HttpClientContext httpClientContext = getHttpClientContext();

        final HttpPost httpPost = new HttpPost();
        httpPost.setHeader("Content-Type", "text/plain");

        final String url = artifactoryUrl + ARTIFACTORY_REST_API;
        CloseableHttpResponse response = null;
        try {
            httpPost.setURI(new URI(url));
            final String aql = String.format(AQL_TEMPLATE, stagingRepo, uuid, targetRepo);
            // The AQL text is sent as the plain-text request body.
            httpPost.setEntity(new InputStreamEntity(new ByteArrayInputStream(aql.getBytes())));
            response = client.execute(httpPost, httpClientContext);

            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                throw new ArtifactoryPromoteException("Failed to search stageed artifacts. Status code: " + statusCode + "\n" + url);
            }

            // parse response
            final Gson gson = new Gson();
            // The body is parsed as a generic map. Its "results" entry is a list of item maps, and
            // each item map has at least "path" and "name".
            final Map json = gson.fromJson(new JsonReader(new InputStreamReader(response.getEntity().getContent())), HashMap.class);
            final List<Map<String, String>> artifactList = (List<Map<String, String>>) json.get("results");
            for (Map<String, String> artifact : artifactList) {
                // Ignore maven metadata file
                if (!artifact.get("name").equals("maven-metadata.xml")) {
                    // For example, path "com/acme/app/1.0" and name "app-1.0.jar" give
                    // "com/acme/app/1.0/app-1.0.jar", relative to the repository root.
                    result.add(artifact.get("path") + "/" + artifact.get("name"));
                }
            }
        } catch (URISyntaxException e) {
            throw new ArtifactoryPromoteException(e);
        } catch (IOException e) {
            throw new ArtifactoryPromoteException(e);
        } finally {
            // Errors while closing are swallowed, so they cannot replace the search result or the
            // exception already thrown.
            try {
                if (response != null) {
                    response.close();
                }
                client.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        return result;
    }

    @VisibleForTesting
    protected CloseableHttpClient getCloseableHttpClient() {
        // Credentials from the decrypted server apply to any host and realm.
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(server.getUsername(), server.getPassword()));
        return HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build();
    }

    @VisibleForTesting
    protected HttpClientContext getHttpClientContext() {
        // Pre-authentication setup
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(server.getUsername(), server.getPassword()));
        // The cached BasicScheme for the Artifactory host makes the client send Basic credentials
        // on the first request, without waiting for a 401 challenge. A URL without a port gives
        // -1, which HttpHost treats as the scheme's default port.
        final AuthCache authCache = new BasicAuthCache();
        try {
            final URI uri = new URI(artifactoryUrl);
            final HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
            authCache.put(targetHost, new BasicScheme());
            final HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(credentialsProvider);
            context.setAuthCache(authCache);
            return context;
        } catch (URISyntaxException e) {
            throw new ArtifactoryPromoteException(e);
        }
    }

    private void moveArtifacts(List<String> artifacts, String targetRepo) {
        // One client and one context serve every move for this target repository.
        final CloseableHttpClient client = getCloseableHttpClient();
        final HttpClientContext httpClientContext = getHttpClientContext();

        for (final String artifactCanonicalPath : artifacts) {
            // For example, staging "libs-staging", target "libs-release" and path
            // "com/acme/app/1.0/app-1.0.jar" give artifactoryUrl +
            // "/api/move/libs-staging/com/acme/app/1.0/app-1.0.jar?to=libs-release/com/acme/app/1.0/app-1.0.jar".
            final String artifactStagingPath = stagingRepo + "/" + artifactCanonicalPath;
            final String artifactTargetPath = targetRepo + "/" + artifactCanonicalPath;
            final String restUrl = artifactoryUrl + "/api/move/" + artifactStagingPath + "?to=" + artifactTargetPath;
            final HttpPost httpPost = new HttpPost();
            CloseableHttpResponse response = null;
            try {
                httpPost.setURI(new URI(restUrl));
                response = client.execute(httpPost, httpClientContext);
                final int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 throws and ends the loop. A 409 Conflict is reported
                // as the artifact already being in the target.
                if (statusCode != HttpStatus.SC_OK) {
                    if (statusCode == HttpStatus.SC_CONFLICT) {
                        throw new ArtifactoryPromoteException("Failed to move artifact: Already exists in Artifactory - " + artifactCanonicalPath);
                    } else {
                        throw new ArtifactoryPromoteException("Failed to move artifact: Artifactory returned " + statusCode + " for " + artifactCanonicalPath);
                    }
                }
                logger.info("Successfully promoted artifact " + artifactStagingPath + " to " + artifactTargetPath);
            } catch (URISyntaxException e) {
                throw new ArtifactoryPromoteException(e);
            } catch (IOException e) {
                throw new ArtifactoryPromoteException(e);
            } finally {
                try {
                    if (response != null) {
                        response.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        // The client and its connections are released once the moves are done.
        try {
            client.close();
        } catch (IOException e) {
            // Ignore
        }
    }

    /**
     * These overrides only pass the event to the wrapped listener when there is one.
     */
    @Override
    public void projectDiscoveryStarted(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.projectDiscoveryStarted(event);
        }
    }

    @Override
    public void sessionStarted(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.sessionStarted(event);
        }
    }

    @Override
    public void projectSkipped(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.projectSkipped(event);
        }
    }

    @Override
    public void projectStarted(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.projectStarted(event);
        }
    }

    @Override
    public void projectSucceeded(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.projectSucceeded(event);
        }
    }

    @Override
    public void projectFailed(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.projectFailed(event);
        }
    }

    @Override
    public void forkStarted(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.forkStarted(event);
        }
    }

    @Override
    public void forkSucceeded(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.forkSucceeded(event);
        }
    }

    @Override
    public void forkFailed(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.forkFailed(event);
        }
    }

    @Override
    public void mojoSkipped(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.mojoSkipped(event);
        }
    }

    @Override
    public void mojoStarted(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.mojoStarted(event);
        }
    }

    @Override
    public void mojoSucceeded(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.mojoSucceeded(event);
        }
    }

    @Override
    public void mojoFailed(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.mojoFailed(event);
        }
    }

    @Override
    public void forkedProjectStarted(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.forkedProjectStarted(event);
        }
    }

    @Override
    public void forkedProjectSucceeded(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.forkedProjectSucceeded(event);
        }
    }

    @Override
    public void forkedProjectFailed(final ExecutionEvent event) {
        if (wrappedListener != null) {
            wrappedListener.forkedProjectFailed(event);
        }
    }
}
