/*
 * Contract for locating files among a Project's directories. The find methods report a path
 * relative to the searched directory, or null when nothing is there. The get methods wrap the
 * chosen read and write roots in a FileAndDirectory.
 */
package com.atlassian.maven.plugins.assc.file;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.xml.DescriptorItem;

import java.io.File;

import org.apache.maven.plugin.MojoFailureException;

public interface SourceFinder
{

    FileAndDirectory getJavaSourceFile(final DescriptorItem descriptorItem, final Project project) throws MojoFailureException;

    FileAndDirectory getProjectFile(String relativeFilePath, Project project) throws MojoFailureException;

    File findJavaSourceFile(final File sourceDirectory, final String fullClassName);

    File findFile(File sourceDirectory, String relativeFilePath);

    String getJavaSourceRelativeFilePath(String fullClassName);
}
