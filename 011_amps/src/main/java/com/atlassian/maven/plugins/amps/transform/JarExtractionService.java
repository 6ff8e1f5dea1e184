package com.atlassian.maven.plugins.amps.transform;

import com.atlassian.maven.plugins.amps.util.ZipUtils;
import com.atlassian.maven.plugins.amps.util.manifest.ManifestDeserializer;
import com.atlassian.maven.plugins.amps.util.manifest.ManifestUtils;
import com.atlassian.maven.plugins.amps.util.manifest.ParsedManifest;
import com.atlassian.plugins.codegen.BundleInstruction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Holds no state, so one instance can serve every call. Each call reads the JAR again.
 */
public class JarExtractionService {
    
    /**
     * Extracts bundle instructions from a JAR file by parsing its manifest.
     * @param jar the JAR file to analyze
     * @return list of bundle instructions found in the manifest
     * @throws MojoExecutionException if the manifest cannot be parsed
     */
    public List<BundleInstruction> extractBundleInstructions(File jar) throws MojoExecutionException {
        ParsedManifest parsedManifest = null;
        try {
            parsedManifest = ManifestDeserializer.parseManifestFromJar(jar.toPath());
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to parse manifest from JAR: " + jar.getAbsolutePath(), e);
        }

        List<BundleInstruction> bundleInstructions = ManifestUtils.mapParsedManifestToBundleInstructions(parsedManifest);
        // Callers get the list after dropInstructionVersionConstraints, not the raw manifest
        // mapping. Lists from two JARs therefore go through the same step before they are
        // compared.
        return ManifestUtils.dropInstructionVersionConstraints(bundleInstructions);
    }
    
    /**
     * Extracts Spring context files from a JAR and removes test context files.
     * @param transformedJar the JAR containing Spring context files
     * @param projectResourcesDir the target resources directory
     * @throws MojoExecutionException if extraction fails
     */
    public void extractSpringContext(File transformedJar, Path projectResourcesDir) throws MojoExecutionException {
        // The steps must run in this order. The directory has to exist before unzipping into it,
        // and the delete only finds its file once extraction has written it.
        ensureDirectoryExists(projectResourcesDir);
        extractSpringFiles(transformedJar, projectResourcesDir);
        removeWiredTestContext(projectResourcesDir);
    }
    
    /**
     * Ensures the target directory exists.
     */
    private void ensureDirectoryExists(Path directory) throws MojoExecutionException {
        try {
            Files.createDirectories(directory);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to find/create resources directory: " + directory.toAbsolutePath(), e);
        }
    }
    
    /**
     * Extracts Spring XML context files from the transformed JAR.
     */
    private void extractSpringFiles(File transformedJar, Path targetDirectory) throws MojoExecutionException {
        try {
            String springContextPathName = "META-INF/spring";
            // Quoting keeps the path literal. The trailing "/.*" accepts every name under
            // META-INF/spring/ at any depth, but not a bare "META-INF/spring" name without the
            // slash.
            Pattern springPattern = Pattern.compile(Pattern.quote(springContextPathName) + "/.*");
            
            ZipUtils.unzip(transformedJar, targetDirectory.toAbsolutePath().toString(), 0, false, springPattern);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to extract META-INF/spring from transformed JAR: " + e.getMessage(), e);
        }
    }
    
    /**
     * Removes the wired-test-components.xml file from the extracted Spring context.
     */
    private void removeWiredTestContext(Path targetDirectory) throws MojoExecutionException {
        Path wiredTestContextPath = targetDirectory
                .resolve("META-INF/spring")
                .resolve("wired-test-components.xml");
        
        try {
            // A JAR without the test context is not an error, because a missing file is a no-op
            // here.
            Files.deleteIfExists(wiredTestContextPath);
        } catch (IOException e) {
            throw new MojoExecutionException("Failed to remove wired-test-components.xml from META-INF/spring: " + e.getMessage(), e);
        }
    }

}
