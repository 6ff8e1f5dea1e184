/*
 * Adds component-import annotations for one application type, either by rendering a new source
 * file from a Velocity template or by editing an existing one. apply keeps only the configured
 * imports whose application equals the task's type, then checks whether the file exists under the
 * root source folder. For an existing file, SourceFileAnnotationStatus first scans it for imports
 * that are already annotated. Only the missing imports go to getSourceFileModifications, which
 * turns them into LineChange entries for the inherited applySourceFileModifications. A new file
 * instead gets a context map of project details and ComponentImportContext holders, which
 * TemplatedSourceFileCreator renders.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.TemplatedSourceFileCreator;
import com.atlassian.maven.plugins.assc.xml.ComponentImport;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Maps.newHashMap;
import static org.apache.commons.lang.StringUtils.isNotBlank;

@SuppressWarnings("ConstantConditions")
public class ComponentImportToAnnotationTask extends AbstractTask {

    /**
     * Shadows the inherited log field, so the log calls in this class go through this SLF4J logger
     * rather than the Maven Log given to the constructor.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Template name handed to TemplatedSourceFileCreator, used only when the file does not exist
     * yet.
     */
    public static final String COMPONENT_IMPORT_FILE_TEMPLATE = "componentImports.vm";

    private final Project project;
    private final String applicationType;
    /**
     * Holds the imports for every application type; apply narrows them on each call.
     */
    private final Iterable<ComponentImport> applicationComponentImports;

    public ComponentImportToAnnotationTask(Log log, Project project, String applicationType,
                                           Iterable<ComponentImport> applicationComponentImports,
                                           FileAndDirectory fileAndDirectory) {
        super(log, fileAndDirectory);

        // Guava's checkNotNull throws NullPointerException here, so a bad argument fails at
        // construction and apply can use these fields without checks.
        checkNotNull(project);
        checkNotNull(applicationType);
        checkNotNull(applicationComponentImports);

        this.project = project;
        this.applicationType = applicationType;
        this.applicationComponentImports = applicationComponentImports;
    }

    @Override
    public void apply() throws MojoExecutionException {
        // Example: imports tagged "jira", "jira" and "confluence" with applicationType "jira"
        // leave a list of two.
        List<ComponentImport> filteredComponentImports = getComponentImportsForApplicationType(applicationComponentImports, applicationType);

        // With nothing to add the task only warns, and no file is read, created or changed.
        if (filteredComponentImports.size() == 0) {
            log.warn(String.format("No componentImports defined for applicationType [%s]", applicationType));
            return;
        }

        // Presence under the root source folder picks the path: an existing file is edited in
        // place, otherwise a new one is rendered under the root target folder.
        if (new File(fileAndDirectory.getRootSourceFolder(), fileAndDirectory.getRelativeFile().getPath()).exists()) {
            updateComponentImportFile(filteredComponentImports);
        } else {
            createComponentImportFile(filteredComponentImports);
        }
    }

    private void updateComponentImportFile(List<ComponentImport> filteredComponentImports) throws MojoExecutionException {

        // The status scan reads getSourceFile(), while getSourceFileModifications opens the file
        // again through the root source folder and the relative path.
        SourceFileAnnotationStatus sourceFileAnnotationStatus = getSourceFileAnnotationStatus(filteredComponentImports, getSourceFile());
        // True only when every filtered import was found, so a single missing import is enough to
        // go on to edits.
        if (sourceFileAnnotationStatus.alreadyAnnotated()) {
            log.info(String.format("File [%s] is already annotated with all ComponentImports", getSourceFile()));
            return;
        }

        // Find modifications required
        List<LineChange> lineChanges = getSourceFileModifications(project, sourceFileAnnotationStatus.getUndefinedComponentImports(), fileAndDirectory, sourceFileAnnotationStatus);

        // Apply modifications
        if ((lineChanges == null) || lineChanges.size() == 0) {
            // The list is empty when no line matches any of the three anchor patterns, for example
            // a file with no private final line, no annotated final parameter and no this.x = ...;
            // assignment.
            log.info(String.format("No modifications required for File [%s].", getSourceFile()));
            return;
        }

        applySourceFileModifications(lineChanges, project);
    }

    /**
     * Each line is tested against three patterns. The first line matching each pattern yields one
     * LineChange per undefined import. For example, 2 undefined imports and 3 lines starting with
     * "private final" give 2 field changes, at the first of those lines.
     */
    private List<LineChange> getSourceFileModifications(Project project, Iterable<ComponentImport> undefinedComponentImports, FileAndDirectory fileAndDirectory, SourceFileAnnotationStatus sourceFileAnnotationStatus) {
        checkNotNull(project);
        checkNotNull(project.getAnnotationScheme());
        checkNotNull(fileAndDirectory);
        checkNotNull(sourceFileAnnotationStatus);
        List<LineChange> lineChanges = newArrayList();

        FileReader fr = null;
        BufferedReader br = null;
        try {
            // Reads from the same root-source path that apply tested for existence.
            fr = new FileReader(new File(fileAndDirectory.getRootSourceFolder(), fileAndDirectory.getRelativeFile().getPath()));
            br = new BufferedReader(fr);

            String sourceLine;
            int lineCount = 0;
            boolean fieldsAdded = false;
            boolean parametersAdded = false;
            boolean settingsAdded = false;

            while ((sourceLine = br.readLine()) != null) {
                // Lines are numbered from 1: the first line read gets 1, and each LineChange
                // carries that number.
                lineCount++;

                // The new declarations go in once each, above the first line of each kind.
                if (!fieldsAdded) {
                    // addAll returns true only when the helper returned at least one change, so
                    // each flag turns on at the first matching line and later lines of that kind
                    // are no longer tested.
                    fieldsAdded = lineChanges.addAll(setFieldDeclarations(undefinedComponentImports, sourceLine, lineCount));
                }
                if (!parametersAdded) {
                    parametersAdded = lineChanges.addAll(setParameterDeclarations(undefinedComponentImports, sourceLine, lineCount));
                }
                if (!settingsAdded) {
                    settingsAdded = lineChanges.addAll(setFieldParameterSettingDeclarations(undefinedComponentImports, sourceLine, lineCount));
                }
            }

        } catch (FileNotFoundException e) {
            // Open, read and close failures are all rethrown unchecked, so the task stops instead
            // of returning a partial list.
            throw new RuntimeException(e);
        } catch (IOException e) {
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

    /**
     * Receives the undefined imports from getSourceFileModifications; an import with instance name
     * foo yields the line this.foo = foo;, one per import, all with the anchor's line number.
     */
    private List<LineChange> setFieldParameterSettingDeclarations(Iterable<ComponentImport> filteredComponentImports, String sourceLine, int lineCount) {
        List<LineChange> lineChanges = newArrayList();

        // The anchor must be this., then a name made only of letters, then =, and the line must
        // end in a semicolon; a line such as this.count2 = x; does not qualify.
        if (isFieldParameterSettingDefinition(sourceLine)) {
            for (ComponentImport componentImport : filteredComponentImports) {
                String newLine = "this." + componentImport.getInstanceName() + " = " + componentImport.getInstanceName() + ";";

                log.info(String.format("Added field setting for componentImport [%s]", componentImport));
                lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
            }
        }
        return lineChanges;
    }

    private List<LineChange> setParameterDeclarations(Iterable<ComponentImport> filteredComponentImports, String sourceLine, int lineCount) {
        List<LineChange> lineChanges = newArrayList();

        // The anchor is a line that already has a parameter with this annotation followed by
        // final, so a constructor without such a parameter gets no parameter changes.
        if (isParameterDefinition(sourceLine)) {
            for (ComponentImport componentImport : filteredComponentImports) {
                String newLine;
                // A blank key produces empty parentheses. A non-blank key is inserted as a quoted
                // string, as the first generation writes it.
                if (isNotBlank(componentImport.getKey())) {
                    // Example: key "userService", interface com.example.UserService and instance
                    // name userService give @...ComponentImport("userService") final
                    // com.example.UserService userService, with a trailing comma.
                    newLine = "@com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport(\"" + componentImport.getKey() + "\") final " + componentImport.getFullInterfaceName() + " " + componentImport.getInstanceName() + ",";
                } else {
                    newLine = "@com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport() final " + componentImport.getFullInterfaceName() + " " + componentImport.getInstanceName() + ",";
                }

                log.info(String.format("Added parameter for componentImport [%s]", componentImport));
                lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
            }

        }
        return lineChanges;
    }

    private List<LineChange> setFieldDeclarations(Iterable<ComponentImport> filteredComponentImports, String sourceLine, int lineCount) {
        List<LineChange> lineChanges = newArrayList();

        if (isFieldDefinition(sourceLine)) {
            for (ComponentImport componentImport : filteredComponentImports) {
                // Example: interface com.example.Api and instance name api give private final
                // com.example.Api api;.
                String newLine = "private final " + componentImport.getFullInterfaceName() + " " + componentImport.getInstanceName() + ";";

                log.info(String.format("Added field declaration for componentImport [%s]", componentImport));
                lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
            }
        }
        return lineChanges;
    }

    private boolean isFieldParameterSettingDefinition(String sourceLine) {
        return sourceLine.matches("^\\s*this\\.[a-zA-Z]+\\s*=.*;$");
    }

    private boolean isParameterDefinition(String sourceLine) {
        return sourceLine.matches("^\\s*@com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport.*final.*$");
    }

    private boolean isFieldDefinition(String sourceLine) {
        // Only whitespace may sit between private and final, so a private static final line is not
        // used as the anchor, while a private final method line is.
        return sourceLine.matches("^\\s*private\\s*final.*$");
    }

    private void createComponentImportFile(List<ComponentImport> filteredComponentImports) throws MojoExecutionException {

        Map<String, Object> context = newHashMap();
        // These six keys form the whole Velocity context handed to the template.
        context.put("tool", project.getToolName());
        context.put("toolVersion", project.getToolVersion());
        context.put("creationDate", project.getToolCreationDate());
        context.put("application", applicationType);
        context.put("packageName", project.getPackageName());
        // Wrapped as ComponentImportContext objects, so the template sees className, instanceName
        // and key values.
        context.put("components", getComponentsContext(filteredComponentImports));

        // Written under the root target folder, at the same relative path that apply looked for
        // under the root source folder.
        TemplatedSourceFileCreator.createFileFromTemplate(COMPONENT_IMPORT_FILE_TEMPLATE, new File(fileAndDirectory.getRootTargetFolder(), fileAndDirectory.getRelativeFile().getPath()), context);
    }

    private List<ComponentImport> getComponentImportsForApplicationType(Iterable<ComponentImport> componentImports, final String applicationType) {
        // Return only those components that are for the applicationType
        return newArrayList(Iterables.filter(componentImports, new Predicate<ComponentImport>() {
            @Override
            public boolean apply(@Nullable ComponentImport componentImport) {
                // A null element passes the filter and stays in the result.
                if (componentImport == null) {
                    return true;
                }
                if (applicationType == null) {
                    return false;
                }
                // A plain equals test, so it is case-sensitive: "JIRA" does not match "jira".
                return applicationType.equals(componentImport.getApplication());
            }
        }));
    }

    private List<ComponentImportContext> getComponentsContext(Iterable<ComponentImport> components) {
        // Define context for Velocity
        return newArrayList(Iterables.transform(components, new Function<ComponentImport, ComponentImportContext>() {
            @SuppressWarnings("ConstantConditions")
            @Nullable
            @Override
            public ComponentImportContext apply(@Nullable ComponentImport componentImport) {
                // className receives the full interface name of the import.
                return new ComponentImportContext(componentImport.getFullInterfaceName(), componentImport.getInstanceName(), componentImport.getKey());
            }
        }));
    }

    /**
     * Read-only holder of one import's values for the template; being an inner class, each
     * instance keeps a reference to the task that built it.
     */
    public class ComponentImportContext {

        /**
         * Passed through as given, so it may be blank or null when the import has no key.
         */
        private final String key;
        private final String className;
        private final String instanceName;

        public ComponentImportContext(final String className, final String instanceName, final String key) {
            this.className = className;
            this.instanceName = instanceName;
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public String getClassName() {
            return className;
        }

        public String getInstanceName() {
            return instanceName;
        }

    }

    /**
     * Builds a fresh status on each call; it is protected, so a subclass can replace the scan.
     */
    protected SourceFileAnnotationStatus getSourceFileAnnotationStatus(List<ComponentImport> componentImports, File sourceFile) {
        return new SourceFileAnnotationStatus().invoke(componentImports, sourceFile);
    }

    /**
     * Filled in only by invoke: before that, alreadyAnnotated is false and
     * getUndefinedComponentImports returns null.
     */
    protected class SourceFileAnnotationStatus {
        private boolean alreadyAnnotated;
        /**
         * A Guava filter view over the input list, evaluated each time it is iterated against the
         * found list that invoke leaves fixed.
         */
        private Iterable<ComponentImport> undefinedComponentImports;

        public SourceFileAnnotationStatus() {
        }

        public boolean alreadyAnnotated() {
            return alreadyAnnotated;
        }

        public Iterable<ComponentImport> getUndefinedComponentImports() {
            return undefinedComponentImports;
        }

        /**
         * The scan stops once every import has been found. A line matches when it contains "@",
         * then "ComponentImport", then the full interface name as a whole name, in that order; an
         * import found on several lines counts once. The interface name is used as a regex, so its
         * dots match any character.
         */
        public SourceFileAnnotationStatus invoke(List<ComponentImport> componentImports, File sourceFile) {
            // project here is the enclosing task's field, not a parameter.
            checkNotNull(project);
            checkNotNull(sourceFile);

            // Look for existing ComponentImport declarations
            alreadyAnnotated = false;
            final List<ComponentImport> foundComponentImports = newArrayList();
            try (final BufferedReader br = new BufferedReader(new FileReader(sourceFile))) {
                String sourceLine;
                while ((sourceLine = br.readLine()) != null && !alreadyAnnotated) {
                    for (ComponentImport componentImport : componentImports) {
                        String componentImportDeclarationExpression = "^.*@.*ComponentImport.*" + componentImport.getFullInterfaceName() + "\\b.*$";
                        if (!foundComponentImports.contains(componentImport) && sourceLine.matches(componentImportDeclarationExpression)) {
                            foundComponentImports.add(componentImport);
                        }
                    }
                    // Comparing sizes works because found holds each import at most once; if the
                    // input lists an equal import twice, found stays one short and the scan reads
                    // to the end of the file.
                    if (foundComponentImports.size() == componentImports.size()) {
                        alreadyAnnotated = true;
                    }
                }
            } catch (Exception ex) {
                // A read failure is only printed; with nothing found, every import counts as
                // undefined and alreadyAnnotated stays false, so the update goes ahead.
                ex.printStackTrace();
            }

            // Find undefined components
            undefinedComponentImports = Iterables.filter(componentImports, new Predicate<ComponentImport>() {
                @Override
                public boolean apply(@Nullable ComponentImport componentImport) {
                    // Membership uses ComponentImport.equals, as does the contains check in the
                    // scan above.
                    return !foundComponentImports.contains(componentImport);
                }
            });

            return this;
        }
    }
}
