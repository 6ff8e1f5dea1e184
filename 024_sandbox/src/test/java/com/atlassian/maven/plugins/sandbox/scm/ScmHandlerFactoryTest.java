/*
 * Drives ScmHandlerFactory and the handlers it builds: the choice by connection prefix, the
 * refusal of a git connection, a failing svn tag, and the tag string each handler derives.
 */
package com.atlassian.maven.plugins.sandbox.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.maven.plugins.sandbox.HgUtils;
import com.atlassian.maven.plugins.sandbox.ScmException;

import java.io.File;

import org.apache.maven.model.Scm;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.Test;

public class ScmHandlerFactoryTest {
    private static Scm scm(String connection, String developerConnection) {
        Scm scm = new Scm();
        scm.setConnection(connection);
        scm.setDeveloperConnection(developerConnection);
        return scm;
    }

    @Test
    public void theConnectionPrefixChoosesTheHandler() throws MojoFailureException {
        // The read-only side is svn and the developer side hg, so each factory method must choose
        // by its own connection.
        Scm scm = scm("scm:svn:https://svn.example/repo/trunk", "scm:hg:ssh://hg.example/repo");
        assertTrue(ScmHandlerFactory.createScmRoUtils(new SystemStreamLog(), scm) instanceof SvnHandler);
        assertTrue(ScmHandlerFactory.createScmUtils(new SystemStreamLog(), scm) instanceof HgUtils);
    }

    @Test(expected = MojoFailureException.class)
    public void otherConnectionsAreRefused() throws MojoFailureException {
        // Only the developer connection is read here; its git prefix is expected to end in
        // MojoFailureException.
        ScmHandlerFactory.createScmUtils(new SystemStreamLog(), scm(null, "scm:git:https://git.example/repo.git"));
    }

    @Test(expected = ScmException.class)
    public void aFailedSvnTagIsAnError() throws Exception {
        // A file URL into target that the test never creates, so the svn copy cannot succeed.
        String repository = "file://" + new File("target/no-such-repository").getAbsolutePath();
        new SvnHandler(new SystemStreamLog(), "scm:svn:" + repository + "/trunk")
                .createRemoteTagAndUpdateToIt(null, repository + "/trunk", repository + "/tags/sample-1.0", "tag");
    }

    @Test
    public void tagUrls() throws MojoFailureException {
        SystemStreamLog log = new SystemStreamLog();
        Scm scm = scm("scm:svn:https://svn.example/repo/project/trunk", "scm:hg:https://hg.example/repo");
        // On svn the tag string is the tags folder beside trunk: .../project/trunk with sandbox-K
        // gives .../project/tags/sandbox-K.
        assertEquals("https://svn.example/repo/project/tags/sandbox-K",
                ScmHandlerFactory.createScmRoUtils(log, scm).getTagString("sandbox-K"));
        assertEquals("https://svn.example/repo/project/tags/sandbox-K",
                new ScmConnectionWrapper("scm:svn:https://svn.example/repo/project/branches/1.x").getTagString("sandbox-K"));
        // On hg the tag string is the bare tag, with leading and trailing slashes dropped.
        assertEquals("sandbox-K", ScmHandlerFactory.createScmUtils(log, scm).getTagString("/sandbox-K/"));
        // Slashes alone leave nothing, and the result is null.
        assertNull(ScmHandlerFactory.createScmUtils(log, scm).getTagString("//"));
    }
}
