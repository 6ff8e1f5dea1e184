package com.atlassian.maven.plugins.assc.file;

import com.atlassian.maven.plugins.assc.configuration.Project;

import java.io.File;

import org.apache.maven.plugin.MojoFailureException;

public class SimpleSourceFinder  extends AbstractSourceFinder
{


    /**
     * Looks in the project directory first, then the source directory. A match in the project
     * directory is written to the project output directory, one in the source directory to the
     * source output directory. If neither has the file, the path is rooted at the project
     * directory and written under the source output directory.
     */
    public FileAndDirectory getProjectFile(final String relativeFilePath, final Project project) throws MojoFailureException {

        File file = findFile(project.getProjectDirectory(), relativeFilePath);
        if (file != null)
        {
            // found in project directory
            return new FileAndDirectory(file,
                    project.getProjectDirectory(),
                    project.getProjectOutputDirectory());
        }

        file = findFile(project.getSourceDirectory(), relativeFilePath);
        if (file != null)
        {
            // found in source directory, written to the source output directory
            return new FileAndDirectory(file,
                    project.getSourceDirectory(),
                    project.getSourceOutputDirectory());
        }

        // create a blank new file
        return new FileAndDirectory(new File(relativeFilePath),
                project.getProjectDirectory(),
                project.getSourceOutputDirectory());
    }

    /**
     * Returns the relative path of the class's source file if it exists below the given directory, otherwise null.
     */
    public File findJavaSourceFile(final File sourceDirectory, final String fullClassName)
    {
        String relativePath = getJavaSourceRelativeFilePath(fullClassName);
        File file = new File(sourceDirectory, relativePath);
        // A directory with the same name does not count as a match.
        if (file.exists() && file.isFile())
        {
            // Only the relative path is returned, so the caller can root it under either folder.
            return new File(relativePath);
        }

        return null;
    }

    /**
     * Returns the relative path when it names an existing regular file under sourceDirectory,
     * otherwise null.
     */
    public File findFile(final File sourceDirectory, final String relativeFilePath)
    {
        File file = new File(sourceDirectory, relativeFilePath);
        if (file.exists() && file.isFile())
        {
            return new File(relativeFilePath);
        }

        return null;
    }
}
