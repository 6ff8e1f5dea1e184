package com.atlassian.maven.plugins.sandbox.scm;

import com.atlassian.maven.plugins.sandbox.HgUtils;

import org.apache.maven.model.Scm;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;

/**
 * Chooses the SCM handler by the prefix of the project's connection: Mercurial or Subversion.
 */
public final class ScmHandlerFactory {
    private ScmHandlerFactory() {
    }

    /** A handler for the developer connection, which tags and pushes. */
    public static ScmHandler createScmUtils(Log log, Scm scm) throws MojoFailureException {
        return create(log, scm.getDeveloperConnection());
    }

    /** A handler for the read-only connection. */
    public static ScmRoHandler createScmRoUtils(Log log, Scm scm) throws MojoFailureException {
        return create(log, scm.getConnection());
    }

    private static ScmHandler create(Log log, String connection) throws MojoFailureException {
        if (connection == null) {
            throw new MojoFailureException("The project has no SCM connection");
        }
        return ScmConnectionWrapper.isMercurialConnection(connection)
                ? new HgUtils(log, connection)
                : new SvnHandler(log, connection);
    }
}
