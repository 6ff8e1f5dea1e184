/*
 * Drives the Mercurial command-line client as a subprocess to read the current branch, check a
 * workspace against a target repository, and tag and push a revision. The ScmHandler methods pass
 * the stored log to the static helpers, and every hg call goes through runHg. The parsed
 * connection is used only to turn tag names into tag strings. A non-zero exit or unexpected output
 * becomes an ScmException, except for the final update in pullTagPush, which only logs a warning.
 */
package com.atlassian.maven.plugins.sandbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import com.atlassian.maven.plugins.sandbox.scm.ScmConnectionWrapper;
import com.atlassian.maven.plugins.sandbox.scm.ScmHandler;

import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;

public class HgUtils implements ScmHandler {
    private static final String HG = "hg";

    private final Log log;
    private final ScmConnectionWrapper connection;

    public HgUtils(Log log, String connection) throws MojoFailureException {
        this.log = log;
        // The connection string is checked here, so a prefix that is neither Subversion nor
        // Mercurial fails construction with MojoFailureException.
        this.connection = new ScmConnectionWrapper(connection);
    }

    @Override
    public String getBranch() throws ScmException {
        return getBranch(log);
    }

    @Override
    public String getTagString(String tagName) {
        return connection.getTagString(tagName);
    }

    @Override
    public void assertValidWorkspace(String urlWeWantToPushTo, String expectedBranch, String originalWorkspace) throws ScmException {
        assertValidWorkspace(log, urlWeWantToPushTo, expectedBranch, originalWorkspace);
    }

    @Override
    public void createRemoteTagAndUpdateToIt(String destinationUrl, String revisionToTag, String tagName, String commitMessage) throws ScmException {
        pullTagPush(log, destinationUrl, revisionToTag, tagName, commitMessage);
    }

    public static String getBranch(Log log) throws ScmException {
        List<String> output = new ArrayList<>();
        int exitCode = runHg(log, output, "branch");
        // Exactly one output line is expected. An empty or multi-line reply, or any non-zero exit,
        // is treated as failure rather than guessing which line is the name.
        if (exitCode != 0 || output.size() != 1) {
            throw new ScmException("Unable to get the current branch name", exitCode, output);
        } else {
            return output.get(0);
        }
    }

    /**
     * Runs hg with the given arguments in the JVM's working directory. It replaces the contents of
     * output with every line printed, with stderr merged in, and returns the exit code. Any
     * exception while starting, reading or waiting is wrapped in ScmException.
     */
    private static int runHg(Log log, Collection<String> output, String... arguments) throws ScmException {
        String command = null;
        try {
            final LinkedList<String> commandList = new LinkedList<>();
            commandList.add(HG);
            commandList.addAll(Arrays.asList(arguments));
            final ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            processBuilder.redirectErrorStream(true);

            command = StringUtils.join(processBuilder.command(), ' ');
            log.info("Running command: '" + command + "'.");
            final Process process = processBuilder.start();

            // All output is read before waitFor, so the child cannot stall on a full pipe while
            // this thread waits for it to exit.
            List<String> processOutput = IOUtils.readLines(process.getInputStream());
            // Clearing lets callers reuse one list across several commands and still see only the
            // latest command's output.
            output.clear();
            output.addAll(processOutput);
            return process.waitFor();
        } catch (Exception e) {
            throw new ScmException("An error has occured when running hg command: " + command, e);
        }
    }

    public static void assertValidWorkspace(Log log, String pushUrl, String expectedBranch, String workspace) throws ScmException {
        List<String> output = new ArrayList<>();
        int exitCode = runHg(log, output, "incoming", pushUrl);
        // hg incoming exits with 1 when there are no incoming changes
        if (exitCode != 0 && exitCode != 1) {
            throw new ScmException("An error has occured when matching local workspace with repository at " + pushUrl + ", consider using " + workspace, exitCode, output);
        }

        // The branch is checked after incoming, so a failing push URL is reported before a branch
        // mismatch.
        final String workspaceBranch = getBranch(log);
        if (!workspaceBranch.equals(expectedBranch)) {
            throw new ScmException("Workspace branch [" + workspaceBranch + "] " +
                    "does not match sandbox branch: [" + expectedBranch + "]" +
                    ", consider using " + workspace);
        }
    }

    /**
     * The steps run in a fixed order. pull -u first moves the working copy to the destination's
     * latest changes, so the tag commit is made on top of them. The tag is then committed and
     * pushed, and finally the working copy is moved back to sandboxTag.
     */
    public static void pullTagPush(Log log, String destinationUrl, String sandboxTag, String releaseTag, String commitMessage) throws ScmException {
        List<String> output = new ArrayList<>();
        int exitCode = runHg(log, output, "pull", "-u", destinationUrl);
        if (exitCode != 0) {
            throw new ScmException("Unable to pull from " + destinationUrl, exitCode, output);
        }
        // --force lets an existing tag named releaseTag be moved, and --rev points it at
        // sandboxTag rather than at the working copy's revision.
        exitCode = runHg(log, output, "tag", "--force", "--message", commitMessage, "--rev", sandboxTag, releaseTag);
        if (exitCode != 0) {
            throw new ScmException("Unable to tag the local repository with " + releaseTag, exitCode, output);
        }

        exitCode = runHg(log, output, "push", destinationUrl);
        if (exitCode != 0) {
            throw new ScmException("Unable to push out tag commit to " + destinationUrl);
        }

        // A failure here only warns, because the tag has already been pushed by this point.
        exitCode = runHg(log, output, "up", "-r", sandboxTag);
        if (exitCode != 0) {
            log.warn("Unable to update workspace to " + sandboxTag);
        }
    }
}
