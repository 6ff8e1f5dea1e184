/*
 * Packages the configured license files into a single zip written as "<finalName>-licenses.jar" in
 * the build directory, and sets that file on an artifact with the project's coordinates. Each
 * license is resolved first against the POM's directory, and its file name becomes the archive
 * entry. Two licenses with the same file name stop the build. When attach is set, the artifact is
 * added to the project's attached artifacts.
 */
package com.atlassian.maven.plugins.licenses.mojos;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.codehaus.plexus.archiver.ArchiverException;
import org.codehaus.plexus.archiver.zip.ZipArchiver;

/**
 * This goal is used to package licences into a semi-standard format so that they can be included in vendor specific
 * packaging, i.e. GreenHopper-1.0-licences.jar
 * <p/>
 *
 * @goal package
 * @requiresDependencyResolution runtime
 * @phase package
 */
public class PackageMojo extends AbstractLicensesMojo
{

    /**
     * @parameter default-value="${project.attachedArtifacts}"
     * @required
     * @readonly
     */
    private List attachedArtifacts;

    /**
     * @parameter 
     */
    private List licenses;

    /**
     * @parameter 
     */
    private boolean attach;

    /**
     * @component role="org.codehaus.plexus.archiver.Archiver" roleHint="zip"
     * @required
     */
    private ZipArchiver zipArchiver;

    /**
     * @parameter expression="${project.build.finalName}"
     * @required
     */
    private String finalName;

    /**
     * @parameter expression="${project.build.directory}"
     * @required
     */
    private File outputDirectory;

    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // Without a license list no archive or artifact is produced at all.
        if (licenses == null)
        {
            getLog().info("No licenses specified - license archive creation will be skipped");
            return;
        }

        final Artifact artifact = getLicenseArtifactForProject(project);
        final File jarFile = getJarFile(outputDirectory, finalName, LICENSE_TYPE);

        // The file is set before archiving, so the destination below and any attached artifact
        // point to the same jar.
        artifact.setFile(jarFile);

        try
        {
            for (Iterator iterator = licenses.iterator(); iterator.hasNext();)
            {
                String license = (String) iterator.next();
                File licenseFile = findLicenseFile(license);

                // Entries are keyed by bare file name, so two paths ending in the same name would
                // collide in the archive; this is reported as an error.
                if (zipArchiver.getFiles().get(licenseFile.getName()) != null)
                    throw new MojoExecutionException("Cannot add license " + licenseFile.getName() +
                            " because license of the same file name already exists " +
                            " in the license archive");

                // Only the file name is kept as the entry name, so the archive has no directory
                // structure.
                zipArchiver.addFile(licenseFile, licenseFile.getName());
            }

            zipArchiver.setDestFile(artifact.getFile());
            zipArchiver.createArchive();
        }
        catch (IOException e)
        {
            throw new MojoExecutionException("Could not create license jar", e);
        }
        catch (ArchiverException e)
        {
            throw new MojoExecutionException("Could not create license jar", e);
        }

        if (attach)
        {
            // The artifact is attached only after the archive was written successfully.
            attachedArtifacts.add(artifact);
        }
    }

    /**
     * Prefers a file relative to the POM's directory; otherwise the path is used as given,
     * absolute or relative to the working directory, and it may not exist.
     */
    private File findLicenseFile(String license)
    {
        File licenseFile = new File(project.getFile().getParent(), license);
        if (licenseFile.exists())
            return licenseFile;

        return new File(license);
    }

    /**
     * Produces "<finalName><-classifier>.jar"; for example "app-1.0" with "licenses" gives
     * "app-1.0-licenses.jar", and a classifier already starting with "-" is not prefixed again.
     */
    private static File getJarFile(File basedir, String finalName, String classifier)
    {
        if (classifier == null)
        {
            classifier = "";
        }
        else if (classifier.trim().length() > 0 && !classifier.startsWith("-"))
        {
            classifier = "-" + classifier;
        }

        return new File(basedir, finalName + classifier + ".jar");
    }

}
