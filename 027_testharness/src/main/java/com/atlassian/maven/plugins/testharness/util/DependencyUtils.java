/*
 * Maven artifact helpers built on an ArtifactFactory, ArtifactResolver and ArtifactMetadataSource
 * passed to the constructor. expandArtifact resolves one artifact and unpacks it into a directory,
 * optionally lifting a single top-level folder's contents up one level, and leaves a marker file
 * so later calls skip the work. loadDependencyList reads a dependency list from XML.
 * resolveDependencies resolves that list transitively against a copy of a project, and
 * copyDependenciesTo flattens the resolved files into one directory.
 */
package com.atlassian.maven.plugins.testharness.util;

import com.atlassian.maven.plugins.testharness.PluginDependency;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.AbstractArtifactResolutionException;
import org.apache.maven.artifact.resolver.ArtifactResolutionResult;
import org.apache.maven.artifact.resolver.ArtifactResolver;
import org.apache.maven.artifact.resolver.filter.ExcludesArtifactFilter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.artifact.InvalidDependencyVersionException;
import org.apache.tools.ant.taskdefs.Expand;
import org.codehaus.cargo.util.AntUtils;

public class DependencyUtils
{
    private ArtifactFactory artifactFactory;

    private ArtifactResolver resolver;

    private ArtifactMetadataSource source;

    /**
     * Leaves all three collaborators null. Only loadDependencyList works without them.
     */
    public DependencyUtils()
    {
    }

    public DependencyUtils(ArtifactFactory artifactFactory, ArtifactResolver resolver, ArtifactMetadataSource source)
    {
        this.artifactFactory = artifactFactory;
        this.resolver = resolver;
        this.source = source;
    }

    public boolean expandArtifact(String groupId, String artifactId, String version, String type, File location, boolean collapse,
            ArtifactRepository localRepository, List remoteRepositories) throws AbstractArtifactResolutionException,
            InvalidDependencyVersionException, IOException
    {
        // The marker name joins the coordinates with dots. For example, com.atlassian.jira,
        // atlassian-jira-webapp, 3.12.2 and war give
        // com.atlassian.jira.atlassian-jira-webapp.3.12.2.war.marker inside location.
        File marker = new File(location, new StringBuffer().append(groupId).append(".").append(artifactId).append(".").append(version).append(".")
                .append(type).append(".marker").toString());
        if (marker.exists())
        {
            return false;
        }

        // The artifact is created with no classifier.
        Artifact artifact = artifactFactory.createArtifact(groupId, artifactId, version, null, type);
        resolver.resolve(artifact, remoteRepositories, localRepository);
        unzip(artifact.getFile(), location);
        // Collapse runs before the marker is written, because collapse requires location to
        // contain exactly one entry.
        if (collapse)
        {
            collapse(location);
        }
        // The marker is written last, so a run that failed during resolving, unzipping or
        // collapsing is repeated on the next call.
        marker.createNewFile();
        return true;
    }

    public List loadDependencyList(InputStream inputStream)
    {
        XStream xstream = new XStream();
        // Maps a <dependencies> root to a List and each <dependency> child to a PluginDependency.
        xstream.alias("dependency", PluginDependency.class);
        xstream.alias("dependencies", List.class);
        return (List) xstream.fromXML(inputStream);
    }

    public void copyDependenciesTo(List dependencies, File location, MavenProject mavenProject, ArtifactRepository localRepository, List remoteRepositories, List excludeArtifacts)
            throws AbstractArtifactResolutionException, InvalidDependencyVersionException, IOException
    {
        // A null list copies nothing.
        if (dependencies == null)
        {
            return;
        }
        ArtifactResolutionResult resolution = resolveDependencies(dependencies, mavenProject, localRepository, remoteRepositories, excludeArtifacts);

        Iterator i = resolution.getArtifacts().iterator();
        while (i.hasNext())
        {
            Artifact artifact = (Artifact) i.next();
            // Every transitively resolved artifact file is copied flat into location.
            FileUtils.copyFileToDirectory(artifact.getFile(), location);
        }
    }

    public ArtifactResolutionResult resolveDependencies(List dependencies, MavenProject mavenProject, ArtifactRepository localRepository, List remoteRepositories, List excludeArtifacts)
            throws AbstractArtifactResolutionException, InvalidDependencyVersionException
    {
        // Resolution runs on a copy of the project, so replacing its dependencies leaves the given
        // project's list untouched.
        MavenProject tempProject = new MavenProject(mavenProject);
        tempProject.setDependencies(new ArrayList(dependencies));
        Set artifacts = tempProject.createArtifacts(artifactFactory, null, null);
        // Resolution is transitive, and excludeArtifacts is applied through Maven's
        // ExcludesArtifactFilter.
        return resolver.resolveTransitively(artifacts, tempProject.getArtifact(), localRepository,
                remoteRepositories, source, new ExcludesArtifactFilter(excludeArtifacts));
    }

    private void unzip(File zipFile, File dest)
    {
        // Uses Ant's unzip task, which handles any zip-format archive such as zip, jar or war.
        Expand expandTask = (Expand) new AntUtils().createAntTask("unzip");
        expandTask.setSrc(zipFile);
        expandTask.setDest(dest);

        expandTask.execute();
    }

    private void collapse(File location) throws IOException
    {
        File files[] = location.listFiles();
        // For example, if location holds only top/ with top/jira-home inside, the contents of top
        // are copied into location and top is deleted, leaving location/jira-home. An empty
        // location, more than one entry, or a single plain file each raise an IOException.
        if (files.length == 0)
        {
            throw new IOException(new StringBuffer().append(location).append(" had no contents to collapse.").toString());
        }
        if (files.length > 1)
        {
            throw new IOException(new StringBuffer().append(location).append(" had more than one file in it, so collapse is not an option.").toString());
        }

        if (files[0].isFile())
        {
            throw new IOException(new StringBuffer().append(location).append(" only contains a file, so collapsing is irrelevant.").toString());
        }

        FileUtils.copyDirectory(files[0], location);
        FileUtils.deleteDirectory(files[0]);
    }

}
