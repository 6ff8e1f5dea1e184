/*
 * Maven goal that copies the entries of test-scoped test-jar dependencies into the test output
 * directory, then removes extracted test classes that must not be exported. execute narrows the
 * project artifacts to test scope and hands each qualifying jar to unpackJar. unpackJar writes
 * each entry through unpackZipFileEntry, which rejects paths that leave the destination. Each
 * written .class file is scanned by scanClassAnnotations and deleted when
 * ExportedTestFilter.isIgnoredTest returns true. Jars are processed in artifact order, so a later
 * jar overwrites same-named files from an earlier one.
 */
package com.atlassian.maven.plugins.unpacktests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectHelper;
import org.scannotation.AnnotationDB;

/**
 * Unpacks the test JARs in maven repository into the specified destination.
 *
 * @goal unpack-tests
 * @phase process-classes
 * @requiresDependencyResolution test
 * @execute lifecycle="unpack-tests"  phase="generate-test-resources"
 */
public class UnpackTestsMojo extends AbstractMojo
{
    /**
     * The project being built.
     *
     * @parameter default-value="${project}"
     */
    private MavenProject project;

    private MavenProjectHelper projectHelper;

    /**
     * The directory the test classes are unpacked into.
     *
     * @parameter default-value="${project.build.testOutputDirectory}/"
     */
    private File testClassesDirectory;

    /**
     * Built once per mojo instance and shared by every jar unpacked by it.
     */
    private ExportedTestFilter exportedTestFilter = new ExportedTestFilter(getLog());

    /**
     * @see org.apache.maven.plugin.Mojo#execute()
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        // This count covers all resolved artifacts, before the test-scope filter is applied.
        getLog().info("Searching " + project.getArtifacts().size() + " project artifacts for test JARs");
        getLog().debug("Artifacts : " + project.getArtifacts());

        Collection<Artifact> artifacts = TestScopeFilter.getTestScoped(project.getArtifacts());

        getLog().debug(String.format("Unpacking %d test jars to : %s", artifacts.size(), testClassesDirectory));

        for (Artifact artifact : artifacts) {
            // Both the artifact type and the file extension must match; a test-scoped artifact of
            // any other type is skipped silently.
            if (artifact.getType().equals("test-jar") && artifact.getFile().getName().endsWith(".jar")) {
                getLog().info("Unpacking class files from " + artifact.getId());
                try {
                    unpackJar(artifact.getFile());
                } catch (Exception ex) {
                    // Any failure stops the whole goal, leaving jars unpacked so far in place and
                    // later jars untouched.
                    throw new MojoExecutionException("Unable to unpack test dependencies", ex);
                }
            }
        }
    }

    public void unpackJar(File jarFile) throws IOException {
        if (!jarFile.exists()) {
            throw new FileNotFoundException("Not found : " + jarFile);
        }

        ZipFile zipFile = new ZipFile(jarFile);
        try {
            // Collections.list copies the Enumeration into a list so it can be walked with a
            // for-each loop.
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                File file = unpackZipFileEntry(zipFile, entry);
                // A null result marks a directory entry, which has nothing to scan.
                if (file == null) {
                    continue;
                }
                // Only class files are inspected; resources and other entries always stay on disk.
                if (file.getName().endsWith(".class")) {
                    getLog().debug("Extracting " + file.getName() + " from " +jarFile.getName());
                    FileInputStream stream = new FileInputStream(file);

                    // Remove the class if it is a test that should not be exported.
                    boolean ignored;
                    // The stream is closed in finally before any delete is attempted, so the file
                    // is no longer held open when it is removed.
                    try {
                        ignored = exportedTestFilter.isIgnoredTest(scanClassAnnotations(stream));
                    } finally {
                        stream.close();
                    }
                    if(ignored) {
                        // A failed delete is only logged, so the excluded class stays in the
                        // output directory.
                        if(!file.delete()) {
                            getLog().warn("Failed to delete ignored test "+file.getAbsolutePath());
                        }
                    }
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * Method annotations are scanned because JUnit 4 puts org.junit.Test on methods, and
     * ExportedTestFilter looks for that name in the same index as class annotations. Field
     * annotations are not needed by the filter.
     */
    private AnnotationDB scanClassAnnotations(InputStream classStream) throws IOException {
        AnnotationDB classAnnotations = new AnnotationDB();
        classAnnotations.setScanFieldAnnotations(false);
        classAnnotations.setScanMethodAnnotations(true);
        classAnnotations.setScanClassAnnotations(true);
        classAnnotations.scanClass(classStream);

        return classAnnotations;
    }

    /**
     * Returns the written file for a file entry and null for a directory entry. The parent of a
     * file entry is not created here; it must already exist, else the FileOutputStream constructor
     * throws.
     */
    private File unpackZipFileEntry(ZipFile zipFile, ZipEntry zipEntry) throws IOException {
        String entryName = zipEntry.getName();
        FileOutputStream fileOutputStream = null;

        try
        {
            //------------------------------------------------------------------------
            // Create Destination
            //------------------------------------------------------------------------
            File file = new File(testClassesDirectory, entryName);
            // Example: an entry named "../../x.class" resolves above the destination, so an
            // IOException is thrown. execute wraps it as a MojoExecutionException.
            if (!isInsideDirectory(testClassesDirectory, file)) {
                throw new IOException("Entry is outside of the target directory: " + entryName);
            }
            if (zipEntry.isDirectory()) {
                //--------------------------------------------------------------------
                // Make Directory
                //--------------------------------------------------------------------
                if (!file.isDirectory() && !file.mkdirs()) {
                    // Failing to create the directory is only a warning; a later file entry inside
                    // it will then fail when opened for writing.
                    getLog().warn("Failed ro create directory to unpack JAR into " + file.getAbsolutePath());
                }
                return null;
            } else {
                if (file.exists()) {
                    getLog().warn("File already exists, will overwrite " + file.getAbsolutePath());
                }

                // Opening the stream truncates any existing file, so an earlier copy is replaced.
                fileOutputStream = new FileOutputStream(file);
                IOUtils.copy(zipFile.getInputStream(zipEntry), fileOutputStream);
                return file;
            }
        }
        finally
        {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before comparing. A null directory
     * falls back to the current working directory. The trailing separator keeps a sibling from
     * passing: with base /out/classes, /out/classes2/A.class does not start with "/out/classes/"
     * and is rejected.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = (directory != null ? directory : new File("")).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * unpackZipFileEntry reads this field for every entry, so it must be set before unpackJar is
     * called.
     */
    public void setTestClassesDirectory(File dir) {
        testClassesDirectory = dir;
    }

    /**
     * execute reads the artifacts from this project, so it must be set before execute runs.
     */
    protected void setMavenProject(MavenProject project) {
        this.project = project;
    }
}
