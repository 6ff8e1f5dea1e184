/*
 * Checks out the source repositories of the current project's declared dependencies into one local
 * directory. execute first validates and creates the checkout directory and settles the groupId
 * and artifactId filters. Then, under a class-wide lock, it records the project's own developer
 * connection and walks each dependency: resolve its pom, build the effective model, apply the
 * filters and read the SCM developer connection. The connection is normalized per provider (Git,
 * SVN or Mercurial) and passed to processScmConnection, which checks out or updates a directory
 * named after the repository. The static processedRepositories set outlives a single execution, so
 * a normalized URL is handled at most once while the class stays loaded.
 */
package com.atlassian.maven.plugins;

import com.atlassian.maven.plugins.checkoutAll.util.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.model.Model;
import org.apache.maven.model.Scm;
import org.apache.maven.model.building.DefaultModelBuildingRequest;
import org.apache.maven.model.building.ModelBuilder;
import org.apache.maven.model.building.ModelBuildingException;
import org.apache.maven.model.building.ModelBuildingRequest;
import org.apache.maven.model.resolution.ModelResolver;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingRequest;
import org.apache.maven.scm.ScmFileSet;
import org.apache.maven.scm.manager.NoSuchScmProviderException;
import org.apache.maven.scm.manager.ScmManager;
import org.apache.maven.scm.provider.ScmProvider;
import org.apache.maven.scm.provider.git.AbstractGitScmProvider;
import org.apache.maven.scm.provider.hg.HgScmProvider;
import org.apache.maven.scm.provider.svn.AbstractSvnScmProvider;
import org.apache.maven.scm.repository.ScmRepository;
import org.apache.maven.scm.repository.ScmRepositoryException;
import org.codehaus.plexus.util.FileUtils;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.RepositorySystemSession;
import org.eclipse.aether.RequestTrace;
import org.eclipse.aether.artifact.ArtifactType;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.impl.ArtifactResolver;
import org.eclipse.aether.impl.RemoteRepositoryManager;
import org.eclipse.aether.impl.VersionRangeResolver;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;

/**
 * Checkout all dependencies that are plugins, based on it's dependencies metatdata.
 */
@Mojo( name = "checkout-all", defaultPhase = LifecyclePhase.PROCESS_SOURCES )
public class CheckoutAllMojo extends AbstractMojo {
	/**
	 * Applied with String.matches against the whole groupId, so it must match from the start; it
	 * requires a literal ".plugins" somewhere after the fixed prefix, and the trailing .* accepts
	 * any suffix.
	 */
	private static final String DEFAULT_GROUP_ID_PATTERN = "^com\\.atlassian.*\\.plugins.*";

    @Component
    MavenProject project;

    @Component
    ModelBuilder modelBuilder;

    @Component
    RepositorySystem repositorySystem;

    @Component
    ArtifactResolver artifactResolver;

    @Component
    private VersionRangeResolver versionRangeResolver;

    @Component
    RemoteRepositoryManager remoteRepositoryManager;
    
    @Component 
    ScmManager scmManager;
    
    /**
     * Normalized connection URLs already seen; created lazily in execute and never cleared, so
     * later modules of the same build skip repositories an earlier module recorded.
     */
    private static Set<String> processedRepositories;

    @Parameter( defaultValue = "${repositorySystemSession}" )
    RepositorySystemSession repositorySystemSession;
    
    /**
     * Must be absolute or start with "~/"; createCheckoutDirectory turns it into checkoutDirectory
     * before anything else runs.
     */
    @Parameter( property="checkout.directory" )
    private String checkoutPath;
    
    /**
     * This is the checkout directory
     */
    private File checkoutDirectory;
    
    /**
     * If true checks out everything or groupId and artifactId should be used instead.
     * 
     * @parameter property="checkout.all"
     */
    @Parameter( property="checkout.all")
    private boolean checkoutAll;
    /**
     * Only checks out dependencies with the specified exact groupId. Will only be used if 
     * the attribute is not empty.
     * It can be used in combination to artifactId.
     * 
     * @parameter property="group"
     */    
    @Parameter( property="group" )
    private String groupId;
    
    /**
     * Only checks out dependencies with the specified exact artifactId. Will only be used 
     * if the attribute is not empty.
     * It can be used in combination to groupId.
     * 
     * @parameter property="artifact"
     */
    @Parameter( property="artifact" )
    private String artifactId;
    
    /**
     * Only checks out dependencies with the specified groupId pattern. It will be ignored
     * when checkout all is set.
     * 
     * @parameter property="group.pattern"
     */
    @Parameter( property="group.pattern" )
    private String groupIdPattern;

    /**
     * Only checks out dependencies with the specified artifactId pattern. It will be ignored
     * when checkout all is set.
     * 
     * @parameter property="artifact.pattern"
     */
    @Parameter( property="artifact.pattern" )
    private String artifactIdPattern;

    /**
     * If true it will update existing directories from repository.
     * 
     * @parameter property="update"
     */
    @Parameter( property="update" )
    private boolean update;

    /**
     * If true it will delete/recreate existing directories.
     * 
     * @parameter property="hard"
     */
    @Parameter( property="hard" )
    private boolean hard;
    
    /**
     * Does not do the checkout, only prints out the urls it will checkout
     * 
     * @parameter property="dryRun"
     */
    @Parameter( property="dryRun" )
    private boolean dryRun;

	/**
	 * The directory check comes first so a bad path fails before any resolution work, and the
	 * filters must be settled before handleDependencies because excludedDependency reads the
	 * mutated fields.
	 */
	public synchronized void execute() throws MojoExecutionException {
        createCheckoutDirectory();
        processCommandLineArguments();
        // The set is shared by the instances of a parallel build, so they take turns on it.
        synchronized (CheckoutAllMojo.class) {
            if(processedRepositories == null) {
                processedRepositories = new HashSet<String>();
                getLog().warn("Creating new processed");
            }

            // The project's own repository is recorded first with skipCheckout set, so a
            // dependency whose normalized URL is the same is not checked out later.
            handleCurrentProject();
            handleDependencies();
        }
    }

    /**
     * Uses only the developer connection; a project without an scm section is skipped silently.
     */
    private synchronized void handleCurrentProject() {
        Scm scm = project.getScm();
		if(scm != null) {
        	handleScmConnection(project.getArtifact(), scm.getDeveloperConnection(), true);
        }
	}

	private synchronized void handleDependencies() throws MojoExecutionException {
        // getDependencyArtifacts yields the dependencies declared in the pom, not transitive ones.
        for ( Artifact dependency : project.getDependencyArtifacts() )
        {
        	handleDependency(dependency);
        }
	}

	/**
	 * Every failure here logs and returns, so one bad dependency does not stop the others; only a
	 * MojoExecutionException from building the model resolver aborts the whole execution.
	 */
	private synchronized void handleDependency(Artifact dependency)
			throws MojoExecutionException {
		getLog().debug( "Found dependency: " + dependency );
		org.eclipse.aether.artifact.Artifact pomArtifact = getPomArtifact( dependency );
		if ( pomArtifact == null ) // unresolved
		{
		    getLog().warn( "Failed to resolve pom for " + dependency );
		    return;  
		}

		getLog().debug( "  Using pom: " + pomArtifact + ", file: " + pomArtifact.getFile() );
		Model dependencyModel = getDependencyModel(dependency, pomArtifact);
		if(dependencyModel == null) {
			return;
		}
		
		// The filters run on the effective model, so a groupId inherited from a parent pom is the
		// one compared.
		if ( excludedDependency(dependencyModel) )
		{
		    return;
		}
		processDependencyModel(dependency, dependencyModel);
	}

	private synchronized void processDependencyModel(Artifact dependency,
			Model dependencyModel) {
		Scm scm = dependencyModel.getScm( );
		if ( scm == null )
		{
		    getLog().warn( "No SCM info for dependency " + dependency );
		    return;
		}
		String connectionUrl = scm.getDeveloperConnection();

		getLog().info(" Given the following connection url: " + connectionUrl );
		
		handleScmConnection(dependency, connectionUrl, false);
	}

	/**
	 * Any lookup failure, including a NullPointerException from a missing connection string,
	 * becomes a warning and the dependency is skipped.
	 */
	private synchronized void handleScmConnection(Artifact dependency,
			String connectionUrl, boolean skipCheckout) {
		ScmProvider scmProvider = null;
		try {
		    scmProvider = scmManager.getProviderByUrl(connectionUrl);
		} catch (ScmRepositoryException | NoSuchScmProviderException | NullPointerException e) {
		    getLog().warn( "Unable to read connection URL for dependency " + dependency, e );
		    return;
		}
		if (scmProvider instanceof AbstractSvnScmProvider) {
			getLog().warn("Artifact still using SVN: " + dependency);
		    handleSvnScmConnection(dependency, connectionUrl, skipCheckout);
		} else if (scmProvider instanceof AbstractGitScmProvider) {
		    handleGitScmConnection(dependency, connectionUrl, skipCheckout);
		} else if(scmProvider instanceof HgScmProvider){
			getLog().warn("Artifact still using Mercurial: " + dependency);
			handleHgScmConnection(dependency, connectionUrl, skipCheckout);
		} else {
		    getLog().warn( "Unhandled SCM: '" + connectionUrl + "'. Skipping artifact: " + dependency);
		}
	}

	private synchronized void handleGitScmConnection(Artifact dependency,
			String connection, boolean skipCheckout) {
		String gitUrl = connection.replaceAll("\\.git(/.*)?", ".git");
		String repoName = connection.replaceAll("^.*/([^/]*)\\.git.*", "$1");
		
		gitUrl = handleGitHttpsUrl(gitUrl);
		processScmConnection(dependency, repoName, gitUrl, skipCheckout, "GIT");
	}	

	private synchronized void handleSvnScmConnection(Artifact dependency,
			String connection, boolean skipCheckout) {
		String svnUrl = connection.replaceAll("/tags/.+", "/trunk");
		String repoName = connection.replaceAll("^.*/([^/]*)/tags/.*", "$1");
		processScmConnection(dependency, repoName, svnUrl, skipCheckout, "SVN");
	}
	
	private synchronized void handleHgScmConnection(Artifact dependency,
			String connection, boolean skipCheckout) {
		String hgUrl = connection.replaceAll("(.*\\:\\/\\/[^\\/]+\\/[^\\/]+\\/[^\\/]+).*", "$1");
		String repoName = connection.replaceAll(".*\\:\\/\\/[^\\/]+\\/[^\\/]+\\/([^\\/]+).*", "$1");
		processScmConnection(dependency, repoName, hgUrl, skipCheckout, "HG");
	}

	/**
	 * Outcomes: dry run only logs; a URL already seen or the current project's own URL stops here;
	 * an existing directory is deleted with hard, updated with update, or otherwise skipped; a
	 * missing directory is checked out.
	 */
	private synchronized void processScmConnection(Artifact dependency,
			String repoName, String actualConnectionUrl, boolean skipCheckout, String type) {
		// Returning before the set is touched means a dry run marks nothing processed, so a
		// repository shared by several dependencies is listed once for each.
		if(dryRun) {
			getLog().info(String.format("SCM found: %s - %s - Type: %s", repoName, actualConnectionUrl, type));
			return;
		}
		File dependencyDirectory = new File(checkoutDirectory, repoName);
		// add runs before skipCheckout is tested, so the current project's URL is recorded even
		// though it is never checked out. A URL whose checkout later fails stays recorded and is
		// not retried.
		if(!processedRepositories.add(actualConnectionUrl) || skipCheckout) {
			return;
		}
		getLog().info(type + ": " + actualConnectionUrl );
		try {
		    if(dependencyDirectory.exists()) {
		    	if(hard) {
		    		getLog().debug("Deleting existing directory because 'hard' is used: " + dependencyDirectory.getName());
		    		FileUtils.deleteDirectory(dependencyDirectory);
		    	} else if(!update) {
		    		getLog().info("Skipping existing directory: " + dependencyDirectory.getName());
		    		return;
		    	}
		    }
		    ScmFileSet scmFileSet = new ScmFileSet(dependencyDirectory);
		    ScmRepository scmRepository = scmManager.makeScmRepository(actualConnectionUrl);
		    // After a hard delete the directory no longer exists, so hard combined with update
		    // still does a fresh checkout.
		    if(update && dependencyDirectory.exists()) {
		    	scmManager.update(scmRepository, scmFileSet);
		    	return;
		    }
		    // Any exception from deleting, checking out or updating is logged as a warning rather
		    // than failing the build.
		    scmManager.checkOut(scmRepository, scmFileSet);

		} catch (Exception e) {
		    getLog().warn("Unable to checkout dependency " + dependency, e);
		}
	}

	private synchronized String handleGitHttpsUrl(String url) {
		String pattern = "(.*)https:(.*code-host.example)\\/scm(.*)";
		String result = url;
		if(url.matches(pattern)) {
			result = url.replaceAll(pattern, "$1ssh:$2:7997$3");
			getLog().debug("Re-wrote out-dated Git URL from '" + url + "' to '" + result +  "'.");
		}
		return result;
	}

	/**
	 * Every filter that has text must pass, so they combine as AND. groupId and artifactId need
	 * exact equality, and the patterns must match the whole string. Example: with the default
	 * group pattern, a model with groupId "org.example" is excluded.
	 */
	private synchronized boolean excludedDependency(Model dependencyModel) {
		if(Utils.hasText(groupId) && !dependencyModel.getGroupId().equals(groupId)) {
			return true;
		}
		if(Utils.hasText(artifactId) && !dependencyModel.getArtifactId().equals(artifactId)) {
			return true;
		}
		if(Utils.hasText(groupIdPattern) && !dependencyModel.getGroupId().matches(groupIdPattern)) {
			return true;
		}
		if(Utils.hasText(artifactIdPattern) && !dependencyModel.getArtifactId().matches(artifactIdPattern)) {
			return true;
		}
		return false;
	}

	/**
	 * null tells handleDependency to skip the dependency after the warning.
	 */
	private synchronized Model getDependencyModel(Artifact dependency,
			org.eclipse.aether.artifact.Artifact pomArtifact)
			throws MojoExecutionException {
		DefaultModelBuildingRequest modelRequest = prepareModelBuildingRequest(pomArtifact);
		try {
		    return modelBuilder.build( modelRequest ).getEffectiveModel();
		}
		catch (ModelBuildingException e) {
		    getLog().warn( "Failed to build model for " + dependency, e );
		    return null;
		}
	}

    /**
     * Plugin processing is off and validation minimal, so incomplete third-party poms still yield
     * a model. System properties are supplied so that ${...} expressions can be interpolated.
     */
    private synchronized DefaultModelBuildingRequest prepareModelBuildingRequest(org.eclipse.aether.artifact.Artifact pomArtifact)
            throws MojoExecutionException
    {
        DefaultModelBuildingRequest modelRequest = new DefaultModelBuildingRequest();
        modelRequest.setPomFile( pomArtifact.getFile() );
        modelRequest.setProcessPlugins( false );
        modelRequest.setModelResolver( makeModelResolver() );
        modelRequest.setSystemProperties( System.getProperties() );
        modelRequest.setValidationLevel( ModelBuildingRequest.VALIDATION_LEVEL_MINIMAL );
        return modelRequest;
    }

    /**
     * DefaultModelResolver is built by reflection through its declared constructor, with
     * accessibility forced. The repository session comes from the project's building request,
     * fetched through invoke. A new resolver is made for every dependency, and any failure here
     * aborts the mojo.
     */
    @SuppressWarnings("unchecked")
	private synchronized ModelResolver makeModelResolver()
            throws MojoExecutionException
    {
        try
        {
            ProjectBuildingRequest projectBuildingRequest = (ProjectBuildingRequest) invoke( project,
                    "getProjectBuildingRequest" );

            Class<ModelResolver> resolverClass = (Class<ModelResolver>) Class.forName("org.apache.maven.repository.internal.DefaultModelResolver");
            Constructor<ModelResolver> constructor = resolverClass.getDeclaredConstructor(RepositorySystemSession.class, RequestTrace.class, String.class, ArtifactResolver.class, VersionRangeResolver.class, RemoteRepositoryManager.class, List.class);
            constructor.setAccessible(true);
            return constructor.newInstance(projectBuildingRequest.getRepositorySession(), null, null, artifactResolver, versionRangeResolver, remoteRepositoryManager, project.getRemoteProjectRepositories());
        }
        catch (Exception e)
        {
            throw new MojoExecutionException( "Error instantiating DefaultModelResolver", e );
        }
    }

    /**
     * Returns null when the pom cannot be resolved from the project's remote repositories;
     * handleDependency logs that case.
     */
    private synchronized org.eclipse.aether.artifact.Artifact getPomArtifact(Artifact dependency)
    {
        ArtifactType pomType = repositorySystemSession.getArtifactTypeRegistry().get( "pom" );
        // A pom has no classifier, so a test or sources jar dependency reads the plain pom.
        org.eclipse.aether.artifact.Artifact pomArtifact = new DefaultArtifact( dependency.getGroupId(),
                                                                                dependency.getArtifactId(),
                                                                                null, "pom",
                                                                                dependency.getVersion(), pomType );
        ArtifactRequest resolutionRequest = new ArtifactRequest();
        resolutionRequest.setArtifact( pomArtifact );
        resolutionRequest.setRepositories( project.getRemoteProjectRepositories() );

        try
        {
            ArtifactResult artifactResult = artifactResolver.resolveArtifact( repositorySystemSession, resolutionRequest );
            // The resolved artifact carries the local pom file that prepareModelBuildingRequest
            // needs; the requested one has none.
            pomArtifact = artifactResult.getArtifact();
        }
        catch ( ArtifactResolutionException e )
        {
            return null;
        }
        return pomArtifact;
    }

	/**
	 * The default is applied before the override, so with checkout.all the default pattern is set
	 * and then cleared, and excludedDependency accepts everything.
	 */
	private synchronized void processCommandLineArguments() {
		possiblySetDefaultGroupId();
		possiblyForceOverrideQueryParams();
	}

	/**
	 * The default group pattern applies only when all four filters are empty; any single given
	 * filter replaces it.
	 */
	private synchronized void possiblySetDefaultGroupId() {
		if(Utils.hasText(groupIdPattern) || Utils.hasText(groupId) || 
				Utils.hasText(artifactIdPattern) || Utils.hasText(artifactId)) {
			return;
		}
		groupIdPattern = DEFAULT_GROUP_ID_PATTERN;
	}
	
	private synchronized void possiblyForceOverrideQueryParams() {
		if(checkoutAll) {
			groupIdPattern = null;
			artifactIdPattern = null;
			groupId = null;
			artifactId = null;
		}
	}
	
    /**
     * Resolves the checkout path to an absolute directory and creates it if missing.
     * @throws MojoExecutionException 
     */
	private synchronized void createCheckoutDirectory() throws MojoExecutionException {
		if(checkoutPath == null) {
			throw new MojoExecutionException("No checkout directory specified. You must provide a base checkout directory via -Dcheckout.directory.");
		}
		// "~/src" becomes the home directory followed by "/src"; a form such as "~other/src" is
		// rejected by the next check.
		if(checkoutPath.startsWith("~/")) {
			checkoutPath = System.getProperty("user.home") + checkoutPath.substring(1);
		}
		if(checkoutPath.startsWith("~")) {
			throw new MojoExecutionException("Cannot expand different users home directory. Please provide a full path.");
		}
		// Relative paths are refused because they would resolve against whatever directory Maven
		// runs in.
		if(!checkoutPath.startsWith("/")) {
			throw new MojoExecutionException("Please provide a full path for your checkout.directory.");
		}
		checkoutDirectory = new File(checkoutPath);
		if(checkoutDirectory.isDirectory()) {
			return;
		}
		// mkdirs fails when a plain file already occupies the path, which ends in the exception
		// below. It also fails when another module of a parallel build has just created the folder.
		if(checkoutDirectory.mkdirs() || checkoutDirectory.isDirectory()) {
			return;
		}
		throw new MojoExecutionException("Unable to create checkout directory " + checkoutDirectory);
	}
	
    /**
     * Calls a public no-argument method by name and returns its result; reflection exceptions
     * propagate to makeModelResolver, which wraps them.
     */
    private synchronized Object invoke( Object object, String method ) 
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException
    {
        return object.getClass().getMethod( method ).invoke( object );
    }
}
