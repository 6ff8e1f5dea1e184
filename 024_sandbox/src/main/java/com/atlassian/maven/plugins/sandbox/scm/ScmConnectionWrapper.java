/*
 * Parses a Maven SCM connection string, accepting only the Subversion and Mercurial prefixes, and
 * keeps the remaining URL together with its repository type. That type then decides how
 * getTagString turns a tag name into a tag reference.
 */
package com.atlassian.maven.plugins.sandbox.scm;

import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.plexus.util.StringUtils;
import org.jetbrains.annotations.Nullable;

public class ScmConnectionWrapper {
    protected static final String SCM_SVN_PREFIX = "scm:svn:";
    protected static final String SCM_HG_PREFIX = "scm:hg:";

    private final String url;
    private final int repositoryType;

    public ScmConnectionWrapper(String connection) throws MojoFailureException {
        boolean isSvnRepository = connection.startsWith(SCM_SVN_PREFIX);
        boolean isMercurialRepository = isMercurialConnection(connection);

        if (!(isSvnRepository || isMercurialRepository)) {
            throw new MojoFailureException("Repository URL '" + connection + "' is not a supported (Subversion/Hg) repository");
        } else if (isSvnRepository) {
            // StringUtils.replace removes every occurrence of the prefix, not only the leading
            // one.
            this.url = StringUtils.replace(connection, SCM_SVN_PREFIX, "");
            this.repositoryType = RepositoryType.SVN;
        } else {
            // For example, 'scm:hg:repo' becomes 'repo'.
            this.url = StringUtils.replace(connection, SCM_HG_PREFIX, "");
            this.repositoryType = RepositoryType.HG;
        }
    }

    public static boolean isMercurialConnection(String url) {
        return url.startsWith(SCM_HG_PREFIX);
    }

    /**
     * Int constants sit in a holder whose private constructor prevents instantiation. Only these
     * two values are ever assigned to repositoryType.
     */
    public static class RepositoryType {
        public static final int HG = 1;
        public static final int SVN = 2;

        private RepositoryType() {
        }
    }

    public String getUrl() {
        return url;
    }

    public int getRepositoryType() {
        return repositoryType;
    }

    @Nullable
    public String getTagString(String tag) {
        switch (repositoryType) {
            case RepositoryType.HG:
                // Slashes are stripped from both ends, so '/1.0/' gives '1.0', while '/' or an
                // empty tag strips to empty and returns null.
                String hgTagName = StringUtils.strip(tag, "/");
                return StringUtils.isEmpty(hgTagName) ? null : hgTagName;
            case RepositoryType.SVN:
                // For Subversion the tag is resolved against the stored URL, without its prefix.
                return SvnUtil.resolveTagUrl(this.url, tag);
            default:
                // Not reachable from the constructor, which only ever assigns HG or SVN.
                throw new IllegalStateException("Don't know how to work with this repository type");
        }
    }

    @Override
    public String toString() {
        return this.url;
    }
}
