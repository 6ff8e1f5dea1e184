/*
 * Extends Cargo's zip installer so that builds in separate JVM processes can share one download
 * directory. install takes an exclusive OS file lock on a lock file in that directory. While
 * holding it, install downloads the archive only if its file is absent and unzips it only if the
 * target directory is absent. The archive stays in the download directory and its unpacked copy
 * goes to the deploy directory. getHome then reports the unpacked directory, stepping into a
 * single top-level folder when there is exactly one.
 */
package com.atlassian.maven.plugins.testharness;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.taskdefs.Expand;
import org.codehaus.cargo.container.installer.ZipURLInstaller;
import org.codehaus.cargo.util.AntUtils;
import org.codehaus.cargo.util.CargoException;
import org.codehaus.plexus.util.ExceptionUtils;

public class ProcessSafeZipUrlInstaller extends ZipURLInstaller
{

    private final AntUtils antUtils;
    private final File downloadDirectory;
    private final File deployDirectory;

    /**
     * Both directories are created up front, so the lock file and the unzip target have existing
     * parents.
     */
    public ProcessSafeZipUrlInstaller(URL remoteLocation, File downloadDirectory, File deployDirectory)
    {
        super(remoteLocation);
        antUtils = new AntUtils();
        if(!downloadDirectory.exists())
        {
            downloadDirectory.mkdirs();
        }
        this.downloadDirectory = downloadDirectory;
        if(!deployDirectory.exists())
        {
            deployDirectory.mkdirs();
        }
        this.deployDirectory = deployDirectory;
    }
    
    /**
     * Overriding the destination makes the download and the installed check both use the shared
     * download directory.
     */
    protected String getDestinationDir()
    {
        return downloadDirectory.getAbsolutePath();
    }
    
    /**
     * The lock file lives in the download directory, so every installer sharing that directory
     * locks the same file. The file is kept between runs.
     */
    private File getLockFile() throws IOException
    {
        File lockFile = new File(downloadDirectory, ".cargo.lock");
        if(!lockFile.exists())
        {
            FileUtils.touch(lockFile);
        }
        return lockFile;
    }
    
    /**
     * Failures are only logged, so cleanup in install's finally never replaces an exception
     * already in flight.
     */
    private void releaseLock(FileLock fileLock)
    {
        if(null != fileLock)
        {
            try
            {
                fileLock.release();
            }
            catch (IOException ioe)
            {
                getLogger().warn("Unable to release lock on " + fileLock, ExceptionUtils.getFullStackTrace(ioe));
            }
        }
    }
    
    private void closeQuietly(FileChannel fileChannel)
    {
        if(null != fileChannel)
        {
            try
            {
                fileChannel.close();
            }
            catch (IOException ioe)
            {
                getLogger().warn("Unable to cloe " + fileChannel, ExceptionUtils.getFullStackTrace(ioe));
            }
        }
    }
    
    /**
     * Counts as installed when the archive file is present in the download directory.
     */
    public boolean isAlreadyInstalled()
    {
        return new File(getDestinationDir(), getSourceFileName()).isFile();
    }
    
    /**
     * Counts as deployed when the unpack directory exists; its contents are not inspected.
     */
    private boolean isAlreadyDeployed()
    {
        return new File(deployDirectory, getInstallDirName()).isDirectory();
    }
    
    /**
     * Ant's unzip task expands the downloaded archive into the deploy directory under the install
     * directory name.
     */
    private void deploy()
    {
        Expand expandTask = (Expand) antUtils.createAntTask("unzip");
        expandTask.setSrc(new File(getDestinationDir(), getSourceFileName()));
        expandTask.setDest(new File(deployDirectory, getInstallDirName()));
        expandTask.execute();
    }
    
    public void install()
    {
        FileChannel lockFileChannel = null;
        FileLock fileLock = null;
        try
        {
            lockFileChannel = new RandomAccessFile(getLockFile(), "rw").getChannel();
            // lock() blocks while another process holds the lock. A second build therefore waits
            // while the first downloads and unzips, then finds both checks satisfied and does
            // nothing.
            fileLock = lockFileChannel.lock();
            if(!isAlreadyInstalled())
            {
                download();
            }
            if(!isAlreadyDeployed())
            {
                deploy();
            }
        }
        catch (IOException ioe)
        {
            throw new CargoException("Unable to deploy Tomcat from " + getDestinationDir(), ioe);
        }
        finally
        {
            // The lock is released before its channel is closed, and both run even when the
            // download or the unzip throws.
            releaseLock(fileLock);
            closeQuietly(lockFileChannel);
        }
    }
    
    /**
     * Returns the single subdirectory when the unpacked directory holds exactly one, as with an
     * archive that has one top-level folder. With zero or several subdirectories, returns the
     * unpacked directory itself. Call this only after install, because listFiles on a missing
     * directory returns null.
     */
    public String getHome()
    {
        File unpackedDirectory = new File(deployDirectory, getInstallDirName());
        File[] unpackedDirectoryChildren = unpackedDirectory.listFiles();
        int subdirCount = 0;
        File onlyChildrenDirectory = null;
        for(int i = 0; i < unpackedDirectoryChildren.length; i++)
        {
            if(unpackedDirectoryChildren[i].isDirectory())
            {
                subdirCount++;
                if(null == onlyChildrenDirectory)
                {
                    onlyChildrenDirectory = unpackedDirectoryChildren[i];
                }
            }
        }
        return subdirCount == 1 && null != onlyChildrenDirectory ? onlyChildrenDirectory.getAbsolutePath() : unpackedDirectory.getAbsolutePath();
    }
}
