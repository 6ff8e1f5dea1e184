/*
 * Maven goal "compile" that turns Soy templates into JavaScript: it collects the files matched by
 * the configured fileset, builds a Guice module, passes the files to SoyTransformer.renderJs and
 * writes each result into the output directory. The default module is AuiPluginModule; a class
 * named by the module parameter can replace it, and either one is built from the properties file
 * path. Results are matched to inputs by list position, so renderJs must return one string per
 * input, in input order.
 */
package com.atlassian.maven.plugins.soytojs.mavenplugin;

import com.atlassian.maven.plugins.soytohtml.core.AuiPluginModule;
import com.atlassian.maven.plugins.soytohtml.core.SoyTransformer;
import com.google.inject.Module;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.shared.model.fileset.FileSet;
import org.apache.maven.shared.model.fileset.util.FileSetManager;

@Mojo (name = "compile")
public class CompileMojo extends AbstractMojo
{
    @Parameter(required = true)
    private FileSet resources;

    @Parameter(required = true)
    private File outputDirectory;

    @Parameter(required = true)
    private String propertiesFile;

    @Parameter(required = false)
    private String module;

    public void execute() throws MojoExecutionException
    {
        getLog().info("Compiling soy templates to js");
        final FileSetManager fileSetManager = new FileSetManager();
        // Included names are relative to the fileset directory and are turned into full paths
        // below.
        final List<String> inputFilenames = Arrays.asList(fileSetManager.getIncludedFiles(resources));
        final List<File> inputFiles = inputFilenames.stream()
                .map(filename -> new File(resources.getDirectory(), filename))
                .collect(Collectors.toList());
        Module guiceModule;
        if(!StringUtils.isEmpty(module)) {
            try {
                // A custom module needs a public constructor taking one String; a missing class, a
                // class that is not a Module or a missing constructor all become a
                // MojoExecutionException.
                guiceModule = Class.forName(module).asSubclass(Module.class)
                        .getConstructor(String.class)
                        .newInstance(propertiesFile);
            } catch (Exception e) {
                throw new MojoExecutionException("Could not instantiate Guice module " + module, e);
            }
        } else {
            guiceModule = new AuiPluginModule(propertiesFile);
        }
        final List<String> compiledSoy = new SoyTransformer(guiceModule).renderJs(inputFiles);
        // mkdirs returns false when the directory already exists, so the message is logged only
        // when the directory is created.
        if(outputDirectory.mkdirs()) {
            getLog().info("Created output directory: " + outputDirectory);
        }

        for (int i=0; i < inputFilenames.size(); i++) {
            // The relative path is kept, so "a/b.soy" becomes "a/b.soy.js" under the output
            // directory; writeStringToFile creates the missing parent directories.
            final File outputFile = new File(outputDirectory, inputFilenames.get(i) + ".js");
            getLog().info("Writing compiled soy: " + outputFile);
            try {
                FileUtils.writeStringToFile(outputFile, compiledSoy.get(i), "UTF-8");
            } catch (IOException ex) {
                throw new MojoExecutionException("Error outputting file " + inputFilenames.get(i), ex);
            }
        }
    }
}
