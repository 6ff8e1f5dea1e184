/*
 * Finds the newest transformed plugin JAR that a product run left in its cache, and checks that
 * the JAR was built from the current project. The cache directory is buildDir/productId/home plus
 * a product-specific path from a fixed table. Candidate files are named base_<digits>.jar, and the
 * largest digit value wins. Verification reads pom.properties from inside the JAR at a path built
 * from the project's own groupId and artifactId, then compares the values stored there with the
 * project's.
 */
package com.atlassian.maven.plugins.amps.transform;

import com.atlassian.maven.plugins.amps.MavenContext;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;

/**
 * Utility for locating and verifying transformed plugin JARs.
 */
public class TransformedJarHelper {

    /**
     * Keys are the only product IDs accepted. Each value is appended under the product's home
     * directory. java.io.File treats the leading slash of a child path as relative to the parent.
     */
    private static final Map<String, String> TRANSFORMED_PLUGIN_CACHE_DIRS = ImmutableMap.<String, String>builder()
            .put("confluence", "/plugins-osgi-cache/transformed-plugins")
            .put("crowd", "/caches/transformed-plugins")
            .put("jira", "/plugins/.osgi-plugins/transformed-plugins")
            .put("bamboo", "/caches/plugins/transformed-plugins")
            .put("bitbucket", "/plugins/.osgi-cache/transformed-plugins")
            .put("refapp", "/osgi-cache/transformed-plugins")
            .build();

    private final String productId;
    private final MavenContext context;

    public TransformedJarHelper(final String productId, final MavenContext context) {
        // Only null is rejected here. An unsupported productId fails later, in
        // getTransformedDirectory.
        this.productId = Objects.requireNonNull(productId);
        this.context = Objects.requireNonNull(context);
    }

    /**
     * Finds the most recent transformed JAR for the current project.
     *
     * @return path to the most recent transformed JAR
     * @throws MojoExecutionException if transformed JAR cannot be found
     */
    public File findMostRecentTransformedJar() throws MojoExecutionException {
        return findMostRecentTransformedJar(context.getProject().getBuild().getFinalName());
    }

    public File findMostRecentTransformedTestJar() throws MojoExecutionException {
        // The test JAR uses the same search with "-tests" appended to the final name.
        return findMostRecentTransformedJar(context.getProject().getBuild().getFinalName() + "-tests");
    }

    public File findMostRecentTransformedJar(final String builtFilenameWithoutExtension) throws MojoExecutionException {
        // Quoting makes dots and other characters in the final name literal. Because matches()
        // needs the whole name, "app-1.0" matches app-1.0_42.jar but not app-1.0-tests_42.jar.
        final String regex = Pattern.quote(builtFilenameWithoutExtension) + "_(\\d+)\\.jar";
        return findMostRecentTransformedJar(Pattern.compile(regex));
    }

    private File findMostRecentTransformedJar(final Pattern pattern) throws MojoExecutionException {
        // listFiles gives null when the path is not a readable directory. requireNonNull turns
        // that into a NullPointerException rather than a MojoExecutionException.
        return Arrays.stream(Objects.requireNonNull(getTransformedDirectory().listFiles()))
                .map(file -> {
                    final Matcher matcher = pattern.matcher(file.getName());
                    if (matcher.matches()) {
                        // The group is all digits, but a run longer than a long can hold makes
                        // parseLong throw NumberFormatException.
                        final long timestamp = Long.parseLong(matcher.group(1));
                        return new FileWithTimestamp(file, timestamp);
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .max(Comparator.comparingLong(fwt -> fwt.timestamp))
                .map(fwt -> fwt.file)
                .orElseThrow(() -> new MojoExecutionException("Cached transformed plugin JAR does not exist. Please execute a 'run' or 'debug' goal first."));
    }

    private File getTransformedDirectory() throws MojoExecutionException {
        // Unknown products are rejected before any file system access.
        final String cacheDir = TRANSFORMED_PLUGIN_CACHE_DIRS.get(productId);
        if (cacheDir == null) {
            throw new MojoExecutionException("Unsupported product ID: " + productId);
        }

        final File dir = new File(context.getBuildDirectory(), productId);
        final File baseDirectory = new File(dir, "home");
        final File transformedDirectory = new File(baseDirectory, cacheDir);

        // A missing directory is reported with a prompt to run the product first. A present but
        // empty directory instead fails at the "does not exist" error in
        // findMostRecentTransformedJar.
        if (!transformedDirectory.exists()) {
            throw new MojoExecutionException(StringUtils.capitalize(productId) + " transformed plugin cache directory does not exist: "
                    + transformedDirectory.getAbsolutePath() + ". Please execute a 'run' or 'debug' goal first.");
        }
        return transformedDirectory;
    }

    /**
     * Verifies that the transformed JAR contains the correct project's identifiers.
     *
     * @param transformedJar the transformed JAR to check
     * @throws MojoExecutionException if the verification fails
     */
    public void verifyTransformedJarMatchesProject(final File transformedJar) throws MojoExecutionException {
        final Properties props = getProperties(transformedJar);

        final String expectedGroupId = context.getProject().getGroupId();
        final String expectedArtifactId = context.getProject().getArtifactId();
        final String actualGroupId = props.getProperty("groupId");
        final String actualArtifactId = props.getProperty("artifactId");

        // A missing property comes back as null, which never equals the project's value, so the
        // message shows "null" for that coordinate.
        if (!expectedGroupId.equals(actualGroupId) || !expectedArtifactId.equals(actualArtifactId)) {
            throw new MojoExecutionException(
                    "Transformed JAR does not match current project. Expected: " +
                            expectedGroupId + ":" + expectedArtifactId +
                            ", but found: " + actualGroupId + ":" + actualArtifactId);
        }
    }

    private Properties getProperties(final File transformedJar) throws MojoExecutionException {
        // The lookup path uses the current project's coordinates, so a JAR from another project
        // usually fails at the missing-entry check rather than at the comparison.
        final String pomPropertiesPath = "META-INF/maven/" + context.getProject().getGroupId() +
                "/" + context.getProject().getArtifactId() + "/pom.properties";
        final Properties props = new Properties();

        try (ZipFile zipFile = new ZipFile(transformedJar)) {
            final ZipEntry entry = zipFile.getEntry(pomPropertiesPath);
            if (entry == null) {
                // MojoExecutionException is not an IOException, so this passes straight out of the
                // enclosing catch. The try-with-resources still closes the zip file.
                throw new MojoExecutionException(
                        "Could not find " + pomPropertiesPath + " in transformed JAR: " + transformedJar.getAbsolutePath());
            }

            try (InputStream is = zipFile.getInputStream(entry)) {
                props.load(is);
            }
        } catch (IOException e) {
            throw new MojoExecutionException(
                    "Failed to read " + pomPropertiesPath + " from transformed JAR: " + transformedJar.getAbsolutePath(), e);
        }

        return props;
    }

    /**
     * Pairs a candidate file with the numeric suffix parsed from its name, so the stream can pick
     * the maximum without parsing the name again.
     */
    private static class FileWithTimestamp {
        final File file;
        final long timestamp;

        FileWithTimestamp(final File file, final long timestamp) {
            this.file = file;
            this.timestamp = timestamp;
        }
    }
}
