/*
 * Holds a file path together with two roots: a folder the file is read from and a folder it is
 * written to. getTargetFile resolves the write location when it is asked for.
 */
package com.atlassian.maven.plugins.assc.file;

import com.google.common.base.Preconditions;

import java.io.File;

public class FileAndDirectory
{
    private File relativeFile;
    private File rootSourceFolder;
    private File rootTargetFolder;

    public FileAndDirectory(final File relativeFile, final File rootSourceFolder, final File rootTargetFolder)
    {
        Preconditions.checkNotNull(rootSourceFolder);
        Preconditions.checkNotNull(relativeFile);
        Preconditions.checkNotNull(rootTargetFolder);

        // Both roots must already exist as directories when the object is built, or
        // IllegalArgumentException is thrown. Null arguments fail earlier in checkNotNull.
        if (!rootSourceFolder.isDirectory())
        {
            throw new IllegalArgumentException("rootSourceFolder ["+rootSourceFolder.toString()+"] should be an existing folder");
        }
        if (!rootTargetFolder.isDirectory())
        {
            throw new IllegalArgumentException("rootTargetFolder ["+rootTargetFolder.toString()+"] should be an existing folder");
        }

        this.rootSourceFolder = rootSourceFolder;
        this.rootTargetFolder = rootTargetFolder;
        this.relativeFile = relativeFile;
    }

    public File getRelativeFile()
    {
        return relativeFile;
    }

    public File getRootSourceFolder()
    {
        return rootSourceFolder;
    }

    public File getRootTargetFolder()
    {
        return rootTargetFolder;
    }

    public File getTargetFile()
    {
        // Joins the target root and the relative path, e.g. /out and a/b.xml give /out/a/b.xml. It
        // then creates /out/a so that the caller can write at once; the mkdirs result is ignored.
        File file = new File(getRootTargetFolder(), getRelativeFile().getPath());
        file.getParentFile().mkdirs();
        return file;
    }
}
