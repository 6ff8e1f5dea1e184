package com.atlassian.maven.plugins.sandbox;

import java.util.List;

/**
 * An SCM command failed; with the exit code and output of the command when it ran.
 */
public class ScmException extends Exception {
    public ScmException(String message) {
        super(message);
    }

    public ScmException(String message, Throwable cause) {
        super(message, cause);
    }

    public ScmException(String message, int exitCode, List<String> output) {
        super(message + " (exit code " + exitCode + "): " + String.join("\n", output));
    }
}
