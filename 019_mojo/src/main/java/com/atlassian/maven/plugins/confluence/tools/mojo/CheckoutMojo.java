package com.atlassian.maven.plugins.confluence.tools.mojo;

import static org.twdata.maven.mojoexecutor.MojoExecutor.configuration;
import static org.twdata.maven.mojoexecutor.MojoExecutor.element;
import static org.twdata.maven.mojoexecutor.MojoExecutor.executeMojo;
import static org.twdata.maven.mojoexecutor.MojoExecutor.executionEnvironment;
import static org.twdata.maven.mojoexecutor.MojoExecutor.goal;
import static org.twdata.maven.mojoexecutor.MojoExecutor.name;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.Scm;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.DefaultProjectBuildingRequest;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.twdata.maven.mojoexecutor.MojoExecutor.Element;

@Mojo(name = "checkout")
public class CheckoutMojo extends AbstractMojo {
    private static final String TAG = "tag";
    private static final String HEAD = "head";

    @Parameter(property = "project", required = true, readonly = true)
    private MavenProject project;

    @Parameter(property = "session", required = true, readonly = true)
    private MavenSession session;

    @Component
    private BuildPluginManager pluginManager;

    @Component
    private ProjectBuilder projectBuilder;

    /**
     * This parameter will determine the checkout base directory
     * <li>
     * Usually you don't want this parameter to be changed!!! But you can.
     * </li>
     *
     */
    @Parameter(property = "checkoutDirectory", defaultValue = "${project.build.directory}/checkout")
    private String checkoutDirectory;

    /**
     * This parameter will specify the source artifacts to be checked out, ',' separated.
     * <li>There is no need to specify 'com.atlassian' group id. Only got it to prevent mis-using it.</li>
     *
     */
    @Parameter(property = "artifactIds")
    private String artifactIds;

    /**
     * This parameter will specify checkout from tags or HEAD of a codebase.
     * If you choose 'TAG' version, the checkout is done from the release tag
     * into a directory named after that tag.
     * If you set this parameter to 'HEAD' (default), it will do the checkout
     * into a directory named after the artifact id.
     * Others => ERROR
     *
     */
    @Parameter(property = "fromScmBranch", defaultValue = HEAD)
    private String fromScmBranch;

    public void execute() throws MojoExecutionException
    {
        // The scm plugin must be declared in pluginManagement; it is looked up by its
        // groupId:artifactId key.
        Plugin scmPlugin = project.getPluginManagement().getPluginsAsMap().get("org.apache.maven.plugins:maven-scm-plugin");
        if (scmPlugin == null) {
            throw new MojoExecutionException("license plugin could not be found in <pluginManagement>");
        }

        // The comparison is case-sensitive, so only lowercase 'tag' or 'head' is accepted.
        if (!(TAG.equals(fromScmBranch) || HEAD.equals(fromScmBranch))) {
            throw new MojoExecutionException("fromScmBranch parameter should be either 'tag' or 'head'");
        }

        // Prepare all the required artifact ids to be checked out
        Set<String> artifactIdSet = artifactIds != null && !"".equals(artifactIds.trim()) ?
                Pattern.compile(",").splitAsStream(artifactIds.trim().toLowerCase()).map(String::trim).collect(Collectors.toSet()) :
                Collections.emptySet();

        // The session's request is copied so that changing its project does not affect the
        // session.
        DefaultProjectBuildingRequest request = new DefaultProjectBuildingRequest(session.getProjectBuildingRequest());
        try {
            for (Artifact artifact : project.getDependencyArtifacts())
            {
                // With no artifactIds, the set is empty and nothing is checked out; listed ids and
                // dependency ids are both compared lowercased.
                if (!artifact.getGroupId().startsWith("com.atlassian") || !artifactIdSet.contains(artifact.getArtifactId().toLowerCase()))
                {
                    continue;
                }
                // The request is reused for every artifact, so any project left on it by the
                // previous build is cleared first.
                request.setProject(null);

                final MavenProject mavenProject = projectBuilder.build(artifact, request).getProject();
                final MavenProject parentProject = mavenProject.getParent();
                Scm targetScm = mavenProject.getScm();
                Artifact targetArtifact = artifact;
                // Without an own <scm> section the SCM info is inherited, so use the parent's
                if (parentProject != null && mavenProject.getOriginalModel().getScm() == null)
                {
                    targetScm = parentProject.getScm();
                    // The derived tag then uses the parent's id and version, because the inherited
                    // SCM belongs to the parent.
                    targetArtifact = parentProject.getArtifact();
                }
                if (targetScm == null)
                {
                    getLog().warn("No <scm> in the pom of " + artifact + " or its parent, skipping it");
                    continue;
                }

                try {
                    List<Element> configurationElements = new ArrayList<>();
                    configurationElements.add(element(name("connectionUrl"), targetScm.getConnection()));
                    // Directories that already exist are not checked out again, so a rerun keeps
                    // earlier checkouts.
                    configurationElements.add(element(name("skipCheckoutIfExists"), "true"));
                    if (TAG.equals(fromScmBranch)) {
                        // A parent or project tag of "head" (any case) means no release tag was
                        // recorded, so the tag is derived as artifactId-version; for example,
                        // artifact "foo" at version "1.2" gives tag "foo-1.2" and directory
                        // checkoutDirectory/foo-1.2.
                        String finalScmTag = "head".equalsIgnoreCase(targetScm.getTag()) ?
                                String.format("%s-%s", targetArtifact.getArtifactId(), targetArtifact.getVersion()) :
                                targetScm.getTag();
                        configurationElements.add(element(name("checkoutDirectory"), checkoutDirectory + File.separator + finalScmTag));
                        configurationElements.add(element(name("scmVersionType"), TAG));
                        configurationElements.add(element(name("scmVersion"), finalScmTag));
                    } else {
                        // HEAD checkouts are always named after the dependency's own artifact id,
                        // even when the SCM came from the parent.
                        configurationElements.add(element(name("checkoutDirectory"), checkoutDirectory + File.separator + artifact.getArtifactId()));
                    }

                    executeMojo(
                            scmPlugin,
                            goal("checkout"),
                            configuration(
                                    configurationElements.toArray(new Element[0])
                            ),
                            executionEnvironment(
                                    project,
                                    session,
                                    pluginManager
                            )
                    );
                } catch (MojoExecutionException e) {
                    // A failed checkout is only printed, and the loop continues with the next
                    // artifact; a project building failure aborts the whole goal.
                    e.printStackTrace();
                }

            }
        }
        catch (
                ProjectBuildingException e
        )
        {
            throw new MojoExecutionException("Error happened while building project!", e);
        }
    }
}
