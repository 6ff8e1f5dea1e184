/*
 * Stand-in for the goal upload of the upload plugin (maven-upload-plugin 1.1) of the code's maker,
 * which cannot be had: it puts each file of resourceSrc under url/resourceDest through the wagon
 * Maven ships for the URL's protocol, with the credentials of the settings server serverId.
 */
package com.atlassian.maven.plugins.upload.stub;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.Settings;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.repository.Repository;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.util.DirectoryScanner;

@Mojo(name = "upload", requiresProject = false)
public class UploadMojo extends AbstractMojo {
    /** A folder, or a glob in its last path segment such as {@code docs/*}. */
    @Parameter(property = "resourceSrc", required = true)
    private String resourceSrc;

    @Parameter(property = "serverId")
    private String serverId;

    @Parameter(property = "url", required = true)
    private String url;

    @Parameter(property = "resourceDest")
    private String resourceDest;

    @Parameter(defaultValue = "${settings}", readonly = true)
    private Settings settings;

    @Component
    private PlexusContainer container;

    public void execute() throws MojoExecutionException {
        File base = new File(resourceSrc);
        String pattern = "**";
        if (!base.isDirectory()) {
            pattern = base.getName();
            base = base.getParentFile();
        }
        final DirectoryScanner scanner = new DirectoryScanner();
        scanner.setBasedir(base);
        scanner.setIncludes(new String[] {pattern, pattern + "/**"});
        scanner.scan();

        final String prefix = resourceDest == null || resourceDest.isEmpty() ? "" : resourceDest.replaceAll("/*$", "/");
        try {
            final Wagon wagon = container.lookup(Wagon.class, url.substring(0, url.indexOf(':')));
            wagon.connect(new Repository(serverId, url), authentication());
            try {
                for (String file : scanner.getIncludedFiles()) {
                    final String destination = prefix + file.replace(File.separatorChar, '/');
                    getLog().info("Uploading " + file + " to " + url + "/" + destination);
                    wagon.put(new File(base, file), destination);
                }
            } finally {
                wagon.disconnect();
            }
        } catch (Exception e) {
            throw new MojoExecutionException("Upload to " + url + " failed: " + e.getMessage(), e);
        }
    }

    private AuthenticationInfo authentication() {
        final Server server = serverId == null ? null : settings.getServer(serverId);
        if (server == null) {
            return null;
        }
        final AuthenticationInfo info = new AuthenticationInfo();
        info.setUserName(server.getUsername());
        info.setPassword(server.getPassword());
        return info;
    }
}
