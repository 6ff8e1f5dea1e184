/*
 * Finds the Java source file for a descriptor item's class by trying the converted Java output
 * directory first, then the Java source directory, and otherwise naming a new file under the
 * source output directory. Lookups go through findJavaSourceFile, which subclasses supply. The
 * result is a FileAndDirectory that pairs the relative path with the root it is read from and the
 * root it is written to.
 */
package com.atlassian.maven.plugins.assc.file;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.xml.DescriptorItem;

import java.io.File;

import org.apache.maven.plugin.MojoFailureException;

public abstract class AbstractSourceFinder  implements SourceFinder
{

    public FileAndDirectory getJavaSourceFile(final DescriptorItem descriptorItem, final Project project) throws MojoFailureException
    {
        File javaFile = findJavaSourceFile(project.getSourceJavaOutputDirectory(), descriptorItem.getFullItemName());
        if (javaFile != null)
        {
            // found in the converted java output directory
            return new FileAndDirectory(javaFile,
                    project.getSourceJavaOutputDirectory(),
                    project.getSourceJavaOutputDirectory());
        }

        // check the java source directory
        javaFile = findJavaSourceFile(project.getSourceJavaDirectory(), descriptorItem.getFullItemName());
        // Reached only when no converted copy exists, so an earlier conversion's output always
        // wins over the original source.
        if (javaFile != null)
        {
            // found in the java source directory, written to the java output directory
            return new FileAndDirectory(javaFile,
                    project.getSourceJavaDirectory(),
                    project.getSourceJavaOutputDirectory());
        }

        // create a blank new file java source
        File file = new File(getJavaSourceRelativeFilePath(descriptorItem.getFullItemName()));
        // Neither directory holds the class, so the relative path is rooted at the source output
        // directory for both reading and writing. That directory must already exist, or
        // FileAndDirectory throws IllegalArgumentException.
        return new FileAndDirectory(file,
                project.getSourceOutputDirectory(),
                project.getSourceOutputDirectory());

    }

    public String getJavaSourceRelativeFilePath(String fullClassName)
    {
        return fullClassName.replace(".", File.separator) + ".java";
    }

}
