/*
 * Reports the licenses of each resolved dependency, either as log lines or as a wiki-markup table
 * printed to standard output. execute picks one of two visitors by printAsWikiMarkup and hands it
 * to visitDependencyProjects, which calls onInit, then visit once per dependency project, then
 * onComplete. When a dependency's POM lists no licenses, both printers fall back to
 * createValidLicenseUrl, which tries a license artifact in the repository and then well-known
 * license entries inside the jar.
 */
package com.atlassian.maven.plugins.licenses;

import java.util.Iterator;
import java.util.List;

import org.apache.maven.model.License;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;

/**
 * List project dependencies licensing info
 *
 * @goal list
 */
public class ListMojo extends AbstractLicensesMojo
{

    /**
     * Generates a list in confluence table markup format
     * @parameter
     */
    private boolean printAsWikiMarkup;

    /**
     * Both branches share the dependency resolution and exclusion filtering in the parent; only
     * the output format differs.
     */
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        if (printAsWikiMarkup)
        {
            visitDependencyProjects(new MarkupListPrinter());
        }
        else
        {
            visitDependencyProjects(new RawListPrinter());
        }
    }

    /**
     * Holds no state: each dependency is written straight to the info log as it is visited, so
     * onInit and onComplete have nothing to do.
     */
    private class RawListPrinter implements ProjectVisitor
    {
        public void onInit(int numDeps)
        {
            // do nothing
        }

        public void visit(MavenProject depProject)
        {
            final List licenses = depProject.getLicenses();

            getLog().info("Artifact: " + depProject.getArtifact());

            if (licenses.isEmpty())
            {
                // With a null license, createValidLicenseUrl skips the POM URL and returns either
                // the repository license artifact's URL or a jar: URL, or null if neither exists.
                final String url = createValidLicenseUrl(null, depProject.getArtifact());
                if (url == null)
                {
                    getLog().info("\tNO license information found.");
                }
                else
                {
                    getLog().info("\tLicense found in the JAR: " + url);
                }
            }
            else
            {
                // Licenses are numbered from 1 in POM order, for example "License 1", "License 2"
                // for a dependency with two entries.
                int licenseNumber = 1;
                for (Iterator licIter = licenses.iterator(); licIter.hasNext();)
                {
                    final License license = (License) licIter.next();
                    getLog().info("\tLicense " + licenseNumber++);
                    getLog().info("\t\tName: " + license.getName());
                    getLog().info("\t\tURL: " + license.getUrl());
                }

            }
        }

        public void onComplete()
        {
            // do nothing
        }
    }

    /**
     * Collects one table row per dependency in buf and prints the whole table only in onComplete,
     * so visit order becomes row order.
     */
    private class MarkupListPrinter implements ProjectVisitor
    {
        private final StringBuffer buf = new StringBuffer();

        public void onInit(int numDeps)
        {
            // do nothing
        }

        public void visit(MavenProject depProject)
        {
            final List licenses = depProject.getLicenses();

            // For group g, artifact a with URL u, version 1.0 and license L at x the row is
            // "|g|[a|u]|1.0|[L|x]|".
            buf.append('|');
            buf.append(depProject.getGroupId());
            buf.append('|');

            // The artifact id becomes a link only when the POM gives a project URL; otherwise it
            // is plain text.
            if (depProject.getUrl() != null)
            {
                buf.append('[');
                buf.append(depProject.getArtifactId());
                buf.append('|');
                buf.append(depProject.getUrl());
                buf.append(']');
            }
            else
            {
                buf.append(depProject.getArtifactId());
            }

            buf.append('|');
            buf.append(depProject.getVersion());
            buf.append('|');

            if (licenses.isEmpty())
            {
                final String url = createValidLicenseUrl(null, depProject.getArtifact());
                if (url == null)
                {
                    buf.append("N/A");
                }
                else
                {
                    buf.append(url);
                }
            }
            else
            {
                for (Iterator licIter = licenses.iterator(); licIter.hasNext();)
                {
                    final License license = (License) licIter.next();
                    buf.append('[');
                    buf.append(license.getName());
                    buf.append('|');
                    buf.append(license.getUrl());
                    buf.append(']');

                    // A backslash and a newline go between licenses but not after the last, so all
                    // of them stay in the one License cell.
                    if(licIter.hasNext())
                    {
                        buf.append('\\').append('\n');
                    }
                }

            }


            buf.append("|\n");
        }

        public void onComplete()
        {
            // visit always appends a row, so buf is empty only when no dependency was visited; the
            // header is then skipped too.
            if (buf.length() > 0)
            {
                System.out.println("||groupId||artifactId||Version||License||");
                System.out.println(buf.toString());
            }
        }
    }

}
