package com.atlassian.maven.plugins.sourcerelease.mojos.git;

import com.atlassian.maven.plugins.sourcerelease.mojos.CheckoutFromTagFilter;
import com.atlassian.maven.plugins.sourcerelease.util.OsPathUtils;
import com.atlassian.maven.plugins.sourcerelease.util.ProcessExecution;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.maven.project.MavenProject;
import org.apache.maven.scm.ScmException;
import org.apache.maven.scm.ScmFile;
import org.apache.maven.scm.ScmFileStatus;
import org.apache.maven.scm.command.export.ExportScmResult;

/**
 * Static helpers that export part of a Git repository by archiving a ref to a tar file and then
 * extracting one path from it.
 */
public class GitScmProviderUtils {

    /**
     * Splits a URL into two parts: the repository url and the path.
     * If the URL contains a '#', the part after it is taken to be the path.
     * Otherwise, when the URL contains ".git/", the path is what follows it.
     *
     * @param url the repository URL to use
     * @return the repository url and the path
     */
    static RepositoryAndPath splitUrlIntoRepositoryAndPath(final String url) {
        // Only the first '#' counts, and it wins over ".git/": "r.git/x#a/b" gives repository
        // "r.git/x" and path "a/b".
        final int fragment = url.indexOf('#');
        if (fragment >= 0)
        {
            return new RepositoryAndPath(url.substring(0, fragment), url.substring(fragment + 1));
        }
        final int dotGitPath = url.indexOf(".git/");
        if (dotGitPath >= 0) {
            // The +4 keeps ".git" on the repository and the +5 drops its slash:
            // "host/r.git/sub/dir" gives "host/r.git" and "sub/dir".
            return new RepositoryAndPath(url.substring(0, dotGitPath + 4), url.substring(dotGitPath + 5));
        }
        // Without either marker the whole URL is the repository and the path is empty.
        return new RepositoryAndPath(url, "");
    }

    /**
     * Removes a leading slash of the string.  If the string is non-empty,
     * ensure that the return value ends with a slash, so that it can be used
     * as a prefix path to underlying files.
     *
     * @param path the string to process
     * @return the string without a leading slash
     */
    static String stripLeadingAndEnsureTrailingSlashes(String path) {
        // Only one leading slash is removed. "/a/b" gives "a/b/", while "/" and "" both give "".
        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }
        if (!path.equals("") && !path.endsWith("/"))
        {
            path = path + "/";
        }
        return path;
    }

    /**
     * Makes a local copy of the subproject at the given repository and
     * reference.  This is usually done by calling the "git archive"
     * command to create a tar file at the given file.
     *
     * @param repoAndRef the repository and reference to export
     * @param tarfile the file to export to
     * @param temporaryDirectory the directory to cache Git files in
     * @return the standard error output of running the command
     * @throws IOException if it happens while running the archive command
     * @throws InterruptedException if running the archive command was interrupted
     */
    static String makeLocalCopy(RepositoryAndRef repoAndRef, File tarfile, File temporaryDirectory)
            throws IOException, InterruptedException {
        final String repositoryUrl = repoAndRef.getRepositoryUrl();
        final List<String> archiveCmdArgs = new ArrayList<String>();
        archiveCmdArgs.add("git");
        archiveCmdArgs.add("archive");
        archiveCmdArgs.add("--format=tar");
        archiveCmdArgs.add(repoAndRef.getRefAsString());
        final File repositoryDirectory;

        // Any URL starting with "http", https included, is cloned locally; every other URL is
        // archived through --remote.
        if (repositoryUrl.startsWith("http")) {
            // For HTTP repositories, clone into a temporary directory
            // and then run git archive in that directory instead of
            // using --remote.
            repositoryDirectory = new File(temporaryDirectory, repoAndRef.getExportFilename() + ".clone");
            // mkdir fails when the clone directory already exists, so a leftover clone for the
            // same export filename stops the export here.
            if (!repositoryDirectory.mkdir()) {
                throw new IOException("Could not create temp directory: " + repositoryDirectory.getAbsolutePath());
            }

            // The ref without its "refs/heads/" or "refs/tags/" prefix names the branch or tag to
            // clone, so "refs/tags/core-1.0" gives "core-1.0" and "refs/heads/release/1.0" gives
            // "release/1.0". With --depth=1 only that tip is fetched.
            String refName = repoAndRef.getRefAsString().replaceFirst("^refs/(heads|tags)/", "");

            String[] cloneCmdArgs = {
                    "git",
                    "clone",
                    "--depth=1",
                    "-b",
                    refName, // name of branch or tag for cloning
                    repositoryUrl,
                    OsPathUtils.adaptPath(repositoryDirectory.getAbsolutePath())
            };
            ProcessExecution.ExecutionResult<List<String>> cloneResult = new ProcessExecution().executeCommand(cloneCmdArgs, new ProcessExecution.ListStreamConverter());
            // Clone and archive failures are thrown unchecked, so export does not wrap them in
            // ScmException.
            if (cloneResult.returnCodes() != 0) {
                throw new RuntimeException("git process failed: " + StringUtils.join(cloneResult.getErrors(), '\n'));
            }

        } else {
            repositoryDirectory = null;
            archiveCmdArgs.add("--remote=" + repositoryUrl);
        }

        // Output goes to "<name>.tmp" and is renamed only after success, because export treats any
        // existing tar file as a finished cache.
        final ProcessExecution.ExecutionResult<File> result = new ProcessExecution().executeCommand(archiveCmdArgs, new ProcessExecution.FileStreamConverter(tarfile.getParentFile(), tarfile.getName() + ".tmp"), repositoryDirectory);

        if (result.returnCodes() != 0)
        {
            throw new RuntimeException("git process failed: " + StringUtils.join(result.getErrors(), '\n'));
        }

        // Once done, we rename the temporary file to the target name
        if (!result.getOutput().renameTo(tarfile))
        {
            throw new RuntimeException("Failed to move temporary file to " + tarfile);
        }
        // Standard error is returned even on success, joined with newlines.
        return StringUtils.join(result.getErrors(), '\n');
    }

    /**
     * Counts all occurrences of slashes in the string
     *
     * @param path the string to search in
     * @return the number of slashes in the string
     */
    static int slashCount(final String path) {
        // Counts every slash, including a trailing one: "a/b/" gives 2 and "" gives 0.
        int slashes = 0;
        int i = -1;
        while ((i = path.indexOf('/', i + 1)) >= 0)
        {
            slashes++;
        }
        return slashes;
    }

    /**
     * Extracts the contents of a repository at some prefix to the target directory.
     *
     * @param tarfile the file containing the tar file to untar
     * @param path the prefix within this subproject to export
     * @param target the directory to export to
     * @return the result of the export, listing the extracted files
     * @throws IOException if it happens while running the tar command
     * @throws InterruptedException if running the tar command was interrupted
     */
    public static ExportScmResult extractFromTarFile(final File tarfile, String path, final File target)
            throws IOException, InterruptedException {
        // An empty path extracts the whole archive with nothing stripped.
        if (!"".equals(path))
        {
            path = stripLeadingAndEnsureTrailingSlashes(path);
        }
        // The depth of the normalised path becomes --strip-components. "/a/b" turns into "a/b/", 2
        // components are stripped, and "a/b/c.txt" lands as "c.txt" in target.
        final int slashes = slashCount(path);
        if (target.exists() && !target.isDirectory())
        {
            throw new IOException("Target already exists, but is not a directory: " + target);
        }
        if (!target.exists() && !target.mkdirs())
        {
            throw new IOException("Failed to create directory: " + target);
        }
        final List<String> cmd = new ArrayList<String>();
        cmd.add("tar");
        // The v flag makes tar print each extracted member, and those lines become the returned
        // file list.
        cmd.add("xvf");
        cmd.add(OsPathUtils.adaptPath(tarfile.getPath()));
        cmd.add("-C");
        cmd.add(OsPathUtils.adaptPath(target.getPath()));
        cmd.add("--strip-components");
        cmd.add(Integer.toString(slashes));
        if (!"".equals(path))
        {
            // Naming the prefix as a member limits extraction to that subtree.
            cmd.add(OsPathUtils.adaptPath(path));
        }
        ProcessExecution.ExecutionResult<List<String>> result = new ProcessExecution().executeCommand(cmd, new ProcessExecution.ListStreamConverter());
        if (result.returnCodes() != 0)
        {
            throw new RuntimeException("Untarring failed: " + StringUtils.join(result.getErrors(), '\n'));
        }
        // Lists.transform gives a lazy view, so ScmFile objects are built on each access.
        List<ScmFile> files = Lists.transform(result.getOutput(), new Function<String, ScmFile>()
        {
            @Override
            public ScmFile apply(@Nullable String input)
            {
                return new ScmFile(input, ScmFileStatus.CHECKED_IN);
            }
        });
        return new ExportScmResult(StringUtils.join(cmd, ' '), files);
    }

    /**
     * Provides the tag or branch reference the project is pointing at
     *
     * @param project the project to get the reference for
     * @param productBranchName the branch name used if checkout must be from the branch
     * @param filter callback to determine if checkout needs to be done from the branch
     *
     * @return Reference that is pointed to.
     */
    public static String refForProject(MavenProject project, String productBranchName, CheckoutFromTagFilter filter) {
        String version = project.getVersion();

        // Fails with IllegalArgumentException when the version is null or empty, before the filter
        // is consulted.
        Validate.notEmpty(version, "Invalid project definition. <version/> is missing.");

        // A null filter always selects the tag; the branch name is only required when the filter
        // asks for the branch.
        if (filter != null && filter.checkoutBranch(project)) {
            Validate.notEmpty(productBranchName, String.format("Unable to determine the branch for %s as 'productBranchName' is empty", version));
            return Ref.head(productBranchName);
        } else {
            return Ref.tag(tagForProject(project));
        }
    }

    /**
     * Provides the tag the project is pointing at
     *
     * @param project Maven element to get tag name for.
     *
     * @return Name of tag that is pointed to.
     */
    public static String tagForProject(final MavenProject project) {
        // Artifact "core" at version "1.2" gives tag "core-1.2".
        return project.getArtifactId() + "-" + project.getVersion();
    }

    /**
     * Returns the repository URL of the given Maven SCM URL if it
     * is a Git repository.
     *
     * @param mavenScmUrl the URL to check
     * @return the URL to use as a Git repository or null
     */
    static String repoIfGit(final String mavenScmUrl) {
        if (isGit(mavenScmUrl)) {
            // Only "scm:" is removed, so "scm:git:host/r.git/sub" gives "git:host/r.git".
            // findRootProjectInSameRepository compares two values built this same way.
            final String url = mavenScmUrl.substring(4);
            RepositoryAndPath repoAndSubdir = splitUrlIntoRepositoryAndPath(url);
            return repoAndSubdir.getRepositoryUrl();
        }
        return null;
    }

    /**
     * Returns true if the Maven SCM URL is a Git repository.
     *
     * @param mavenScmUrl the URL to check
     * @return true if it is a Git URL
     */
    public static boolean isGit(final String mavenScmUrl) {
        return mavenScmUrl.startsWith("scm:git:");
    }

    /**
     * Find the root project in this repository.  Walks up the parent hierarchy
     * as long as the parent is in the same Git repository as the current project.
     *
     * @param subproject subproject to find root for
     * @return the root project
     */
    public static MavenProject findRootProjectInSameRepository(MavenProject subproject) {
        MavenProject project = subproject;
        // getParent is re-read from the advanced project on each pass. The walk stops at the first
        // project that is not Git, or has no scm section, or whose repository differs from its
        // parent's.
        for (MavenProject parent = project.getParent(); parent != null; parent = project.getParent()) {
            String repo = project.getScm() == null ? null : repoIfGit(project.getScm().getConnection());
            String parentRepo = parent.getScm() == null ? null : repoIfGit(parent.getScm().getConnection());
            if (repo == null || !repo.equals(parentRepo)) {
                return project;
            }
            project = parent;
        }
        return project;
    }

    /**
     * Exports one subproject.
     * @param temporaryDirectory the temporary directory to extract to and export from
     * @param providerRepositoryUrl the providerRepository URL to use
     * @param ref the reference to check out
     * @param targetDirectory the target directory to extract to
     * @return the result of the export from git
     * @throws ScmException if it happens while running "git"
     */
    public static ExportScmResult export(File temporaryDirectory, String providerRepositoryUrl, String ref, File targetDirectory)
            throws ScmException {
        RepositoryAndPath repoAndSubdir = splitUrlIntoRepositoryAndPath(providerRepositoryUrl);
        return export(temporaryDirectory, repoAndSubdir, ref, targetDirectory);
    }

    public static ExportScmResult export(File temporaryDirectory, RepositoryAndPath repoAndSubdir, String ref, File targetDirectory)
            throws ScmException {
        final RepositoryAndRef repoAndTag = new RepositoryAndRef(repoAndSubdir.getRepositoryUrl(), ref);
        // The tar file is named per repository and ref, so subprojects sharing both reuse one
        // archive and each extracts its own path.
        final File tarfile = new File(temporaryDirectory, repoAndTag.getExportFilename() + ".tar");
        try {
            if (!tarfile.isFile()) {
                makeLocalCopy(repoAndTag, tarfile, temporaryDirectory);
            }
            return extractFromTarFile(tarfile, repoAndSubdir.getPath(), targetDirectory);
        } catch (final IOException e) {
            throw new ScmException("Failed to export from Git", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to ScmException.
            Thread.currentThread().interrupt();
            throw new ScmException("Failed to export from Git", e);
        }
    }

}
