/*
 * Annotates the Java source of one configured component according to the project's annotation
 * scheme. apply first scans the file with SourceFileAnnotationStatus. An unreadable file turns the
 * component into a classpath component on the project, and a file that already carries both the
 * component and the wiring annotation names is left alone. Otherwise getSourceFileModifications
 * reads the file again and, for each annotation the scheme defines but the file lacks, collects
 * LineChange entries at class-declaration and constructor lines. The inherited
 * applySourceFileModifications then applies them.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.xml.Component;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.codehaus.plexus.util.IOUtil;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static org.apache.commons.lang.StringUtils.isNotBlank;

public class ComponentToAnnotationTask extends AbstractTask {

    private final Project project;
    private final Component component;
    private final FileAndDirectory fileAndDirectory;
    private List<String> errors = newArrayList();
    private String application;

    public ComponentToAnnotationTask(Log log, Project project, Component component, FileAndDirectory fileAndDirectory) {
        super(log, fileAndDirectory);
        this.project = project;
        this.component = component;
        this.fileAndDirectory = fileAndDirectory;

    }

    @Override
    public void apply() throws MojoExecutionException {
        // Determine if already defined
        SourceFileAnnotationStatus sourceFileAnnotationStatus = getSourceFileAnnotationStatus(project, getSourceFile());

        // exists is set only inside invoke's file read, and with no annotation scheme invoke
        // returns first, so a non-null component is reported as a classpath component here in that
        // case too; a null component passes this check.
        if (!sourceFileAnnotationStatus.exists() && component != null) {
            recordMissingComponentDefinition(project, component);
            return;
        }

        // Requires both annotation names; finding only one still leads to edits for the other.
        if (sourceFileAnnotationStatus.alreadyAnnotated()) {
            log.info(String.format("Component [%s]: File [%s] is already annotated, skipping", component, getSourceFile()));
            return;
        }

        // Find modifications required
        List<LineChange> lineChanges = getSourceFileModifications(project, component, fileAndDirectory, sourceFileAnnotationStatus);

        // Apply modifications
        if ((lineChanges == null) || lineChanges.size() == 0) {
            log.info(String.format("Component [%s]: No modifications required for File [%s], skipping.", component, getSourceFile()));
            return;
        }

        applySourceFileModifications(lineChanges, project);
    }

    private void recordMissingComponentDefinition(Project project, Component component) {
        log.info(String.format("Component [%s]: Unable to find file [%s]. Assuming it is a classpath component, skipping", component, getSourceFile()));
        // Recorded on the shared Project, so the entry outlives this task.
        project.addClasspathComponent(component);
    }


    private List<LineChange> getSourceFileModifications(Project project, Component component, FileAndDirectory fileAndDirectory, SourceFileAnnotationStatus sourceFileAnnotationStatus) {
        checkNotNull(project);
        checkNotNull(project.getAnnotationScheme());
        checkNotNull(fileAndDirectory);
        checkNotNull(sourceFileAnnotationStatus);

        List<LineChange> lineChanges = newArrayList();

        FileReader fr = null;
        BufferedReader br = null;

        File sourceFile = getSourceFile();
        try {
            fr = new FileReader(sourceFile);
            br = new BufferedReader(fr);

            String sourceLine;
            int lineCount = 0;

            while ((sourceLine = br.readLine()) != null) {
                lineCount++;
                // Neither condition changes during the loop, and there is no once-only flag, so
                // every matching line gets its changes; a class with two constructors gets two
                // wiring lines.
                if (!sourceFileAnnotationStatus.isAnnotatedAsComponent() && project.getAnnotationScheme().getComponentAnnotation() != null) {
                    lineChanges.addAll(setComponent(project, component, sourceLine, lineCount));
                }
                if (!sourceFileAnnotationStatus.isAnnotatedAsWired() && project.getAnnotationScheme().getWiringAnnotation() != null) {
                    lineChanges.addAll(setWiring(project, component, sourceLine, lineCount));
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is only logged; the empty list then makes apply skip the file.
            log.info("Unable to read of [" + sourceFile.getAbsolutePath() + "], Unable to find source file. Skipping");
        } catch (IOException e) {
            // Any other read failure stops the task with an unchecked exception.
            throw new RuntimeException(e);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return lineChanges;
    }


    private List<LineChange> setComponent(Project project, Component component, String sourceLine, int lineCount) {
        List<LineChange> lineChanges = newArrayList();

        if (isClassDefinition(component, sourceLine)) {
            // For public components the public annotations come before the component annotation in
            // the list, all with the same line number.
            if (component.isPublicAccess()) {
                if (component.getInterfaces().iterator().hasNext()) {
                    for (String interfaceName : component.getInterfaces()) {
                        // One annotation per interface, with ".class" appended to the name;
                        // com.example.Api gives the argument com.example.Api.class for the
                        // scheme's public format.
                        String newLine = String.format(project.getAnnotationScheme().getPublicAnnotation().getAnnotationFormat(), interfaceName + ".class");
                        lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
                    }
                } else {
                    // With no interfaces, a single public annotation gets an empty argument.
                    String newLine = String.format(project.getAnnotationScheme().getPublicAnnotation().getAnnotationFormat(), "");
                    lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
                }
            }
            final String newLine;
            if (isNotBlank(component.getKey())) {
                // A key k becomes the quoted argument "k"; a blank or null key fails isNotBlank
                // and gives an empty argument.
                newLine = String.format(project.getAnnotationScheme().getComponentAnnotation().getAnnotationFormat(), "\"" + component.getKey() + "\"");
            } else {
                newLine = String.format(project.getAnnotationScheme().getComponentAnnotation().getAnnotationFormat(), "");
            }
            lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
        }
        return lineChanges;
    }

    private List<LineChange> setWiring(Project project, Component component, String sourceLine, int lineCount) {
        List<LineChange> lineChanges = newArrayList();

        if (isConstructor(component, sourceLine)) {
            // The wiring annotation always gets an empty argument.
            String newLine = String.format(project.getAnnotationScheme().getWiringAnnotation().getAnnotationFormat(), "");
            lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
        }
        return lineChanges;
    }


    private boolean isClassDefinition(Component component, String sourceLine) {
        // A plain substring test: for class name Foo it also matches class FooBar, or the text
        // inside a comment.
        return sourceLine.contains("class " + component.getClassName());
    }

    private boolean isConstructor(Component component, String sourceLine) {
        // A line that starts with "Foo(", after an optional access modifier, declares a
        // constructor; calls such as "new Foo(" or "getFoo(" do not count.
        return sourceLine.matches("\\s*((public|protected|private)\\s+)?" + Pattern.quote(component.getClassName()) + "\\s*\\(.*");
    }

    @Override
    public String toString() {
        return String.format("Convert [%s] to represent [%s]", fileAndDirectory.getRelativeFile().getPath(), component);
    }

    /**
     * Builds a fresh status on each call; it is protected, so a subclass can replace the scan.
     */
    protected SourceFileAnnotationStatus getSourceFileAnnotationStatus(Project project, File sourceFile) {
        return new SourceFileAnnotationStatus().invoke(project, sourceFile);
    }

    protected class SourceFileAnnotationStatus {
        /**
         * Set true as soon as the FileReader opens, set false if opening or reading throws, and
         * left false when the project has no annotation scheme.
         */
        private boolean exists;
        private boolean annotatedAsComponent;
        private boolean annotatedAsWired;

        public SourceFileAnnotationStatus() {
        }

        public boolean isAnnotatedAsComponent() {
            return annotatedAsComponent;
        }

        public boolean isAnnotatedAsWired() {
            return annotatedAsWired;
        }

        public boolean alreadyAnnotated() {
            return annotatedAsWired && annotatedAsComponent;
        }

        public boolean exists() {
            return exists;
        }

        public SourceFileAnnotationStatus invoke(Project project, File sourceFile) {
            checkNotNull(project);
            checkNotNull(sourceFile);

            if (project.getAnnotationScheme() == null) {
                // Without a scheme there is nothing to add, so both flags are set and the file is
                // never opened.
                annotatedAsComponent = true;
                annotatedAsWired = true;
                return this;
            }

            // Look for existing component and wiring annotations
            annotatedAsComponent = false;
            annotatedAsWired = false;

            FileReader fr = null;
            BufferedReader br;
            try {
                fr = new FileReader(sourceFile);
                exists = true;
                br = new BufferedReader(fr);

                String sourceLine;
                while ((sourceLine = br.readLine()) != null) {
                    // Stops the scan once both names have been seen; the line just read is no
                    // longer tested.
                    if (annotatedAsComponent && annotatedAsWired) {
                        break;
                    }
                    // Detection is a substring test on the annotation name, so a match in an
                    // import statement or a comment also counts.
                    if ((project.getAnnotationScheme().getComponentAnnotation() != null) && sourceLine.contains(project.getAnnotationScheme().getComponentAnnotation().getAnnotationName())) {
                        annotatedAsComponent = true;
                    }
                    if ((project.getAnnotationScheme().getWiringAnnotation() != null) && sourceLine.contains(project.getAnnotationScheme().getWiringAnnotation().getAnnotationName())) {
                        annotatedAsWired = true;
                    }
                }
            } catch (Exception ex) {
                // Any failure, including one after the file opened, marks the file as missing,
                // which apply then treats as a classpath component.
                exists = false;
            } finally {
                IOUtil.close(fr);
            }
            return this;
        }

    }
}
