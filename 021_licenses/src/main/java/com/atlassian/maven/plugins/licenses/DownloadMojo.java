package com.atlassian.maven.plugins.licenses;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.License;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.IOUtil;

/**
 * Fetches license files for all project dependencies.
 * System will look for a license artifact in the repository first, then use the pom url,
 * and otherwise look for LICENSE.txt or META-INF/LICENSE file in the jar.
 *
 * @goal download
 */
public class DownloadMojo extends AbstractLicensesMojo
{

    /**
     * Directory where license files should be stored. By default stored in "licenses" folder inside the target
     *
     * @parameter default-value="${project.build.directory}/licenses"
     * @required
     */
    protected String outputDirectory;

    /**
     * Every dependency gets at least one download attempt. One with no pom license is tried with a
     * null license, which falls back to the repository or the jar.
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        visitDependencyProjects(new ProjectVisitor()
        {
            public void onInit(int numDeps)
            {
                // do nothing
            }

            public void onComplete()
            {
                // do nothing
            }

            public void visit(MavenProject depProject) throws MojoExecutionException
            {
                final List licenses = depProject.getLicenses();
                final Artifact artifact = depProject.getArtifact();
                // Example: outputDirectory/foo-1.0-LICENSE for the first license, then
                // foo-1.0-LICENSE-1, foo-1.0-LICENSE-2 for further ones.
                final String baseFileName = generatePathToSaveLicense(artifact);
                String fileName = baseFileName;

                if (licenses.isEmpty())
                {
                    downloadLicense(depProject, null, fileName);
                }
                else
                {
                    int licenseCount = 0;
                    for (Iterator licIter = licenses.iterator(); licIter.hasNext();)
                    {
                        final License license = (License) licIter.next();
                        // fetch all licences, even for singular ones we need to know if there was an attempt to fetch license to emit a warning when necessary
                        if (getLog().isDebugEnabled())
                            getLog().debug("Attempting to fetch " + license.getName() + " for " + artifact);
                        // The first license keeps the base name, and the suffix starts at 1 from
                        // the second license on.
                        if (licenseCount > 0)
                        {
                            fileName = baseFileName + "-" + licenseCount;
                        }
                        licenseCount++;

                        downloadLicense(depProject, license, fileName);
                    }
                }
            }
        });

    }

    /**
     * Downloads license files for the project.
     * @param depProject project to download license for
     * @param license a license instance or null if project has no license information listed in its pom
     * @param fileName name of the file to save the license in
     * @return whether the license was saved in the file
     * @throws org.apache.maven.plugin.MojoExecutionException
     */
    protected boolean downloadLicense(MavenProject depProject, License license, String fileName) throws MojoExecutionException
    {
        // Failures here are logged, not thrown, so one bad license does not stop the remaining
        // dependencies.
        final Artifact artifact = depProject.getArtifact();
        String urlStr = createValidLicenseUrl(license, artifact);

        if (urlStr == null)
        {
            getLog().error(artifact + " contains no licensing information.");
            return false;
        }

        InputStream in = null;
        try
        {
            // The URL may be a jar:, file: or remote URL, depending on where the license was
            // found.
            URL url = new URL(urlStr);
            in = url.openStream();
            // A parent always exists here because generatePathToSaveLicense puts a separator
            // before the file name.
            File targetDir = new File(fileName).getParentFile();

            if (!targetDir.exists())
            {
                getLog().debug("Creating directory " + targetDir.getPath());
                // If creating the directory fails, opening the output stream below throws
                // FileNotFoundException, which is logged, and the input is closed below.
                targetDir.mkdirs();
            }

            // An existing file of the same name is overwritten.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));

            getLog().info("Loading license for " + artifact + " from " + urlStr + " into " + fileName);
            try
            {
                IOUtil.copy(in, out);
            }
            finally
            {
                // The output is closed first so buffered bytes are flushed before the input is
                // released.
                IOUtil.close(out);
                IOUtil.close(in);
            }
            return true;
        }
        catch (MalformedURLException e)
        {
            getLog().error("Failed to download the license for " + artifact + ". URL is invalid: " + urlStr, e);
        }
        catch (FileNotFoundException e)
        {
            getLog().error("File name is invalid " + fileName, e);
        }
        catch (IOException e)
        {
            getLog().error("Failed to download the license for " + artifact, e);
        }
        finally
        {
            IOUtil.close(in);
        }
        return false;
    }

    /**
     * Creates a path for saving the license.
     * Override this method to change the naming convention.
     *
     * @param artifact artifact to save the license for.
     * @return path+fileName without extension
     */
    protected String generatePathToSaveLicense(Artifact artifact)
    {
        // Example: outputDirectory + separator + "foo-1.0-LICENSE", without a file extension.
        return new StringBuffer()
                .append(outputDirectory)
                .append(File.separator)
                .append(artifact.getArtifactId())
                .append("-").append(artifact.getVersion())
                .append("-LICENSE")
                .toString();
    }
}
