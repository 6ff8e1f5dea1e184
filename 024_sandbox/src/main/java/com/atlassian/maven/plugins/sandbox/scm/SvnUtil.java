package com.atlassian.maven.plugins.sandbox.scm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.maven.plugin.logging.Log;
import org.apache.maven.scm.ScmTag;
import org.apache.maven.scm.provider.svn.SvnTagBranchUtils;

/**
 * Subversion tag URLs and server-side tagging.
 */
public final class SvnUtil {
    private SvnUtil() {
    }

    /**
     * The URL of the tag in the repository's tags folder, as the Subversion provider of Maven SCM
     * resolves it.
     */
    public static String resolveTagUrl(String url, String tag) {
        return SvnTagBranchUtils.resolveTagUrl(url, new ScmTag(tag));
    }

    /**
     * Copies fromUrl to toUrl on the server.
     *
     * @return the exit code of svn copy
     */
    public static int tag(Log log, String fromUrl, String toUrl, String message) {
        final ProcessBuilder svn = new ProcessBuilder("svn", "copy", "--non-interactive", "-m", message, fromUrl, toUrl)
                .redirectErrorStream(true);
        log.info("Running command: '" + String.join(" ", svn.command()) + "'.");
        try {
            final Process process = svn.start();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = output.readLine()) != null) {
                    log.info(line);
                }
            }
            return process.waitFor();
        } catch (IOException e) {
            log.error("Unable to run svn copy", e);
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
