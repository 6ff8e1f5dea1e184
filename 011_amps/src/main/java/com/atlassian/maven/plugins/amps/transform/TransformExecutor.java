/*
 * Converts a plugin project to transformerless form by gathering edits into a
 * PluginProjectChangeset and writing them to the plugin descriptor and POM at the end.
 * performTransformation runs the steps in a fixed order: packaging, the plugin-key header, Spring
 * context extraction with removal of forbidden descriptor elements, bundle-instruction migration,
 * then the write-out. The transformed JAR is found once, checked against the project and cached in
 * a field that both the Spring and bundle-instruction steps read. Each step before the last only
 * queues changes. The exception is the Spring extraction, which writes files to disk at once.
 */
package com.atlassian.maven.plugins.amps.transform;

import com.atlassian.maven.plugins.amps.MavenContext;
import com.atlassian.maven.plugins.amps.osgi.AtlassianPluginContentValidator;
import com.atlassian.maven.plugins.amps.product.common.XMLDocumentHandler;
import com.atlassian.maven.plugins.amps.util.PluginXmlUtils;
import com.atlassian.maven.plugins.amps.util.manifest.ManifestUtils;
import com.atlassian.plugins.codegen.BundleInstruction;
import com.atlassian.plugins.codegen.ManifestHeader;
import com.atlassian.plugins.codegen.MavenProjectRewriter;
import com.atlassian.plugins.codegen.PluginProjectChange;
import com.atlassian.plugins.codegen.PluginProjectChangeset;
import com.atlassian.plugins.codegen.PluginXmlRewriter;
import com.atlassian.plugins.codegen.ProjectPackaging;
import com.atlassian.plugins.codegen.RemovePluginDescriptorElements;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Executes transformation logic after configuration is established.
 */
class TransformExecutor {
    private final TransformConfig configuration;
    private final String productId;
    private final MavenContext mavenContext;
    private final Log log;
    private final TransformedJarHelper transformedJarHelper;
    private final JarExtractionService jarExtractionService;

    /**
     * Not final because transformProjectChanges replaces it with the strategy-mapped changeset
     * just before the rewriters read it.
     */
    private PluginProjectChangeset projectChangeset;

    /**
     * Null until locateTransformedJar succeeds. It is set only after verification passes, so a
     * failed lookup is retried on the next call.
     */
    private File transformedJar;

    TransformExecutor(TransformConfig configuration, String productId, MavenContext mavenContext, Log log) {
        this.configuration = configuration;
        this.productId = productId;
        this.mavenContext = mavenContext;
        this.log = log;
        this.transformedJarHelper = new TransformedJarHelper(productId, mavenContext);
        this.jarExtractionService = new JarExtractionService();
        this.projectChangeset = new PluginProjectChangeset();
    }

    /**
     * If a later step throws, the Spring files already extracted by applySpringContextChanges stay
     * on disk, while the descriptor and POM stay untouched, since they are only written in
     * applyProjectChanges.
     */
    public void performTransformation() throws MojoExecutionException {
        applyPluginPackagingChanges();
        applyManifestHeaderChanges();
        applySpringContextChanges();
        applyBundleInstructionChanges();
        applyProjectChanges();
    }

    private void applyPluginPackagingChanges() {
        log.info("Ensuring project packaging is 'atlassian-plugin' and AMPS 'extensions' are enabled.");
        projectChangeset.with(ProjectPackaging.atlassianPluginPackaging());
    }

    private void applyManifestHeaderChanges() throws MojoExecutionException {
        // The key is read from the descriptor on disk. This happens before any rewrite, so it
        // reflects the project's current descriptor.
        String pluginKey = PluginXmlUtils.extractPluginKey(configuration.getPluginDescriptorFile(mavenContext));
        log.info("Setting 'Atlassian-Plugin-Key' instruction to '" + pluginKey + "' to signify "
                 + configuration.getPluginTypeLabel() + " is transformerless.");
        projectChangeset.with(ManifestHeader.manifestHeader("Atlassian-Plugin-Key", pluginKey, 0));

    }

    private void applySpringContextChanges() throws MojoExecutionException {
        log.info("Copying Spring context files from transformed JAR and removing corresponding " + configuration.getPluginTypeLabel() + " descriptor elements.");
        // Path.resolve returns an absolute resources dir unchanged and resolves a relative one
        // against the project base directory.
        Path outputDir = mavenContext.getProject().getBasedir().toPath().resolve(configuration.getResourcesDir());
        jarExtractionService.extractSpringContext(transformedJar(), outputDir);
        log.info("Wrote to: " + outputDir.toAbsolutePath() + "/META-INF/spring");

        // Remove forbidden elements from plugin descriptor
        AtlassianPluginContentValidator.FORBIDDEN_ELEMENTS.forEach(
                elName -> projectChangeset.with(RemovePluginDescriptorElements.removePluginDescElements(elName)));

        log.info("Setting 'Spring-Context' instruction to '*' to guarantee " + configuration.getPluginTypeLabel() + " is Spring-powered.");
        projectChangeset.with(ManifestHeader.manifestHeader("Spring-Context", "*", 1));
    }

    private void applyBundleInstructionChanges() throws MojoExecutionException {
        // The descriptor is parsed from disk before any rewrite, so the bundle-instructions
        // element is still present here even though its removal is queued a few lines below.
        Document atlPluginXmlDoc = XMLDocumentHandler.parse(configuration.getPluginDescriptorFile(mavenContext));
        
        log.info("Moving any non-package bundle instructions from " + configuration.getPluginTypeLabel() + " descriptor to POM instructions.");
        
        // Move non-package bundle instructions from plugin-descriptor to POM
        if(configuration.getInstructions() == null) {
            // Descriptor-level instructions are copied to the POM only when the configuration
            // carries no instructions of its own.
            projectChangeset.with(getPomChangesFromPluginDescBundleInstr(atlPluginXmlDoc));
        }

        // Remove existing bundle instructions from plugin xml
        projectChangeset.with(RemovePluginDescriptorElements.removePluginDescElements("plugin-info/bundle-instructions"));

        log.info("Copying package bundle instructions from transformed JAR.");

        // Determine net package-instruction changes (transformed vs. built)
        List<BundleInstruction> transformedInstr = jarExtractionService.extractBundleInstructions(transformedJar());
        // When the configuration has no instructions this is an empty list, so
        // subtractInstructions has nothing to take away from the transformed JAR's instructions.
        // Otherwise it holds the built JAR's instructions.
        List<BundleInstruction> preTransformInstr = getBundleInstructionsFromPreTransformedJar();
        projectChangeset.with(ManifestUtils.subtractInstructions(transformedInstr, preTransformInstr));

        // Denote optional imports that should be declared at project level
        projectChangeset.with(BundleInstruction.importPackageOptional("*"));
    }

    private void applyProjectChanges() throws MojoExecutionException {
        transformProjectChanges();
        
        log.info("Completing rewrite of " + configuration.getPluginTypeLabel() + " descriptor and project POM.");
        rewritePluginXml();
        rewritePom();

        logSuccess();
    }

    /**
     * Runs before both rewriters so they see the configuration-specific form of every queued
     * change. Order among the changes is kept because they are re-added in iteration order.
     */
    private void transformProjectChanges() {
        PluginProjectChangeset transformedChangeset = new PluginProjectChangeset();
        for (PluginProjectChange change : projectChangeset.getItems()) {
            // Dispatch to strategy-specific change
            transformedChangeset.with(configuration.transformChange(change));
        }
        this.projectChangeset = transformedChangeset;
    }

    private File transformedJar() throws MojoExecutionException {
        return locateTransformedJar();
    }

    /**
     * The first successful call caches the result. Later calls return the same File without
     * repeating the search or the groupId/artifactId check.
     */
    public File locateTransformedJar() throws MojoExecutionException {
        if (transformedJar != null) {
            return transformedJar;
        }

        File transformedJar;
        if (configuration.getTransformedJarPath() != null) {
            transformedJar = getParameterSpecifiedTransformedJar();
        } else {
            // The newest candidate is picked by the numeric suffix after an underscore. For
            // example, with finalName my-plugin and an empty suffix, my-plugin_9.jar wins over
            // my-plugin_3.jar.
            transformedJar = transformedJarHelper.findMostRecentTransformedJar(getBuiltFilenameWithoutExtension());
            log.info("Found " + StringUtils.capitalize(productId) + " transformed JAR: " + transformedJar.getAbsolutePath());
        }
        // Both the parameter-given and the discovered JAR must pass this check before being
        // cached.
        transformedJarHelper.verifyTransformedJarMatchesProject(transformedJar);
        this.transformedJar = transformedJar;
        return transformedJar;
    }

    private File getParameterSpecifiedTransformedJar() throws MojoExecutionException {
        File transformedJar = new File(configuration.getTransformedJarPath());
        log.info("Using parameter-specified transformed JAR: " + transformedJar.getAbsolutePath());
        // Only existence is tested, so a directory at this path gets past this check and fails
        // later when it is opened as a JAR.
        if (!transformedJar.exists()) {
            throw new MojoExecutionException("Cached transformed " + configuration.getPluginTypeLabel() + " JAR does not exist at: " + transformedJar.getAbsolutePath());
        }
        return transformedJar;
    }

    private Iterable<PluginProjectChange> getPomChangesFromPluginDescBundleInstr(Document atlPluginXmlDoc) {
        Element pluginInfo = atlPluginXmlDoc.getRootElement().element("plugin-info");
        if (pluginInfo == null) {
            return Collections.emptyList();
        }

        Element bundleInstructions = pluginInfo.element("bundle-instructions");
        if (bundleInstructions == null) {
            return Collections.emptyList();
        }

        List<PluginProjectChange> changelist = new ArrayList<>();
        bundleInstructions.elements().forEach(
                bundleInstr -> fromBundleInstrElement(bundleInstr).ifPresent(changelist::add));
        return changelist;
    }

    /**
     * Drops Spring-Context, any name that BundleInstruction.Category recognises, and elements
     * whose trimmed text is empty. For example, <Bundle-Foo>  x  </Bundle-Foo> becomes the header
     * Bundle-Foo with value x.
     */
    private Optional<ManifestHeader> fromBundleInstrElement(Element bundleInstr) {
        String instrName = bundleInstr.getName();
        if ("Spring-Context".equals(instrName) || BundleInstruction.Category.fromElementName(instrName).isPresent()) {
            // Spring-Context and standard package instructions (etc.) are dealt with elsewhere
            return Optional.empty();
        }
        String instrValue = bundleInstr.getTextTrim();
        if (instrValue.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ManifestHeader.manifestHeader(instrName, instrValue));
    }

    private List<BundleInstruction> getBundleInstructionsFromPreTransformedJar() throws MojoExecutionException {
        if (configuration.getInstructions() == null) {
            return Collections.emptyList();
        }
        // Expected at buildDir/finalName + suffix + ".jar", the same base name that
        // locateTransformedJar searches for in the cache.
        File builtJar = new File(mavenContext.getBuildDirectory(), getBuiltFilenameWithoutExtension() + ".jar");
        if (!builtJar.exists()) {
            throw new MojoExecutionException("Built " + configuration.getPluginTypeLabel() + " JAR not found at: " + builtJar.getAbsolutePath());
        }
        return jarExtractionService.extractBundleInstructions(builtJar);
    }

    private String getBuiltFilenameWithoutExtension() {
        return mavenContext.getProject().getBuild().getFinalName() + configuration.getBuiltFilenameSuffix();
    }

    private void rewritePluginXml() throws MojoExecutionException {
        File atlPluginXml = configuration.getPluginDescriptorFile(mavenContext);
        try {
            // Any exception from the rewriter, checked or not, is wrapped so the goal fails with a
            // MojoExecutionException.
            new PluginXmlRewriter(atlPluginXml).applyChanges(projectChangeset);
        } catch (Exception e) {
            throw new MojoExecutionException(e);
        }
        log.info("Wrote: " + atlPluginXml.getAbsolutePath());
    }

    /**
     * Runs after rewritePluginXml. If this throws, the descriptor has already been rewritten.
     */
    private void rewritePom() throws MojoExecutionException {
        File pomFile = mavenContext.getProject().getFile();
        try {
            new MavenProjectRewriter(pomFile).applyChanges(projectChangeset);
        } catch (Exception e) {
            throw new MojoExecutionException(e);
        }
        log.info("Wrote: " + pomFile.getAbsolutePath());
    }

    private void logSuccess() {
        logLineBreak();
        log.info("Transformerless conversion complete!");
        logLineBreak();
        log.info("Note that some package-instructions and host-components generated by transformation may be unused or redundant. You may wish to tidy them up manually.");
        log.info("You may also wish to review https://developer.atlassian.com/server/framework/atlassian-sdk/spring-java-config/ for a more maintainable alternative to the generated Spring XML configuration files.");
    }

    private void logLineBreak() {
        log.info("");
    }
}
