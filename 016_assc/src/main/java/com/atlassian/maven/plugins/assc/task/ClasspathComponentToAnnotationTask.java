/*
 * Makes a Java source file declare a list of classpath components, each injected through a
 * ClasspathComponentImport annotation. apply filters the components, then takes one of two paths.
 * If the file is missing, it renders a new one from the classpathComponents.vm template into the
 * target folder. If the file exists, it scans it for components that are already annotated. For
 * each component still missing it builds LineChange entries (a field, an annotated constructor
 * parameter and an assignment), anchored to the first matching line of each kind, and passes them
 * to applySourceFileModifications. SourceFileAnnotationStatus carries the scan result between
 * these steps.
 */
package com.atlassian.maven.plugins.assc.task;

import com.atlassian.maven.plugins.assc.configuration.Project;
import com.atlassian.maven.plugins.assc.file.FileAndDirectory;
import com.atlassian.maven.plugins.assc.file.TemplatedSourceFileCreator;
import com.atlassian.maven.plugins.assc.xml.Component;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClasspathComponentToAnnotationTask extends AbstractTask
{
    /**
     * Calls to log inside this class resolve to this SLF4J logger; the Maven Log given to the
     * constructor goes only to the superclass.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Template name passed to TemplatedSourceFileCreator when the file has to be created from
     * scratch.
     */
    public static final String CLASSPATH_COMPONENTS_VM = "classpathComponents.vm";

    private final Project project;

    private final String applicationType;

    private final Iterable<Component> applicationComponents;

    /**
     * A null project, application type or component iterable fails with a NullPointerException;
     * the iterable is stored as given, so a lazy filtered view is only evaluated when apply
     * iterates it.
     */
    public ClasspathComponentToAnnotationTask(Log log, Project project, String applicationType, Iterable<Component> applicationComponents, FileAndDirectory fileAndDirectory)
    {
        super(log, fileAndDirectory);
        Preconditions.checkNotNull(project);
        Preconditions.checkNotNull(applicationType);
        Preconditions.checkNotNull(applicationComponents);

        this.project = project;
        this.applicationType = applicationType;
        this.applicationComponents = applicationComponents;
    }

    /**
     * @throws org.apache.maven.plugin.MojoExecutionException if something fails
     */

    public void apply() throws MojoExecutionException
    {
        // With the filter used here the list holds every given component, so the warning branch is
        // taken only when none were passed.
        List<Component> filteredComponents = getComponentsForApplicationType(applicationComponents, applicationType);
        if (filteredComponents.size() == 0)
        {
            log.warn(String.format("No components defined for applicationType [%s], skipping", applicationType));
        }
        else
        {
            // The existence check picks the path: an existing file is edited, a missing one is
            // generated from the template.
            if (getSourceFile().exists())
            {
                log.info(String.format("File [%s] exists, updating.", getSourceFile()));
                updateClasspathComponentFile(filteredComponents);
            }
            else
            {
                log.info(String.format("File [%s] does not exist, creating.", getSourceFile()));
                createClasspathComponentFile(filteredComponents);
            }
        }
    }

    private void updateClasspathComponentFile(List<Component> filteredComponents) throws MojoExecutionException
    {
        SourceFileAnnotationStatus sourceFileAnnotationStatus = getSourceFileAnnotationStatus(filteredComponents, getSourceFile());

        if (sourceFileAnnotationStatus.alreadyAnnotated())
        {
            log.info(String.format("File [%s] is already annotated with all ComponentImports, skipping", getSourceFile()));
        }
        else
        {

            // Only the components the scan did not find are passed on, so components that are
            // already annotated get no duplicate lines.
            List<LineChange> lineChanges = getSourceFileModifications(project, sourceFileAnnotationStatus.getUndefinedComponents(), fileAndDirectory, sourceFileAnnotationStatus);
            // An empty list results when the file has none of the three line kinds, for example no
            // private final field, no annotated parameter and no this.x assignment.
            if (lineChanges == null || lineChanges.size() == 0)
            {
                log.info(String.format("No modifications required for File [%s], skipping.", getSourceFile()));
            }
            else
            {
                applySourceFileModifications(lineChanges, project);
            }
        }

    }

    /**
     * Scans the source file once. The first line that looks like a field, the first annotated
     * constructor parameter and the first "this.x =" assignment each get one LineChange per
     * undefined component, keyed to that line's number, e.g. three field lines and two components
     * give two field changes.
     */
    private List<LineChange> getSourceFileModifications(Project project, Iterable<Component> undefinedComponents, FileAndDirectory fileAndDirectory, SourceFileAnnotationStatus sourceFileAnnotationStatus)
    {
        Preconditions.checkNotNull(project);
        Preconditions.checkNotNull(project.getAnnotationScheme());
        Preconditions.checkNotNull(fileAndDirectory);
        Preconditions.checkNotNull(sourceFileAnnotationStatus);

        List<LineChange> lineChanges = Lists.newArrayList();

        FileReader fr = null;
        BufferedReader br = null;
        try
        {
            // Reads the file under the root source folder, while createClasspathComponentFile
            // writes under the root target folder.
            fr = new FileReader(new File(fileAndDirectory.getRootSourceFolder(), fileAndDirectory.getRelativeFile().getPath()));
            br = new BufferedReader(fr);

            String sourceLine;
            int lineCount = 0;
            boolean fieldsAdded = false;
            boolean parametersAdded = false;
            boolean settingsAdded = false;

            while ((sourceLine = br.readLine()) != null)
            {
                // lineCount is 1-based, so a match on the file's first line produces LineChanges
                // numbered 1.
                lineCount++;
                // The new declarations go in once each, above the first line of each kind.
                if (!fieldsAdded)
                {
                    // addAll returns true only if it added something, so each flag flips on the
                    // first line of its kind and later lines of that kind are ignored.
                    fieldsAdded = lineChanges.addAll(setFieldDeclarations(undefinedComponents, sourceLine, lineCount));
                }
                if (!parametersAdded)
                {
                    parametersAdded = lineChanges.addAll(setParameterDeclarations(undefinedComponents, sourceLine, lineCount));
                }
                if (!settingsAdded)
                {
                    settingsAdded = lineChanges.addAll(setFieldParameterSettingDeclarations(undefinedComponents, sourceLine, lineCount));
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // A missing or unreadable file surfaces as an unchecked exception rather than a
            // MojoExecutionException.
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (fr != null)
            {
                try
                {
                    fr.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        return lineChanges;
    }


    /**
     * Generate a line change that sets the field variables
     * <p/>
     * e.g. this.userManager = userManager;
     *
     * @param filteredComponents the components that need to be generated
     * @param sourceLine         the source line that will be re-written
     * @param lineCount          the line number of the line being re-written
     */
    private List<LineChange> setFieldParameterSettingDeclarations(Iterable<Component> filteredComponents, String sourceLine, int lineCount)
    {
        List<LineChange> lineChanges = Lists.newArrayList();
        if (isFieldParameterSettingDefinition(sourceLine))
        {
            for (Component component : filteredComponents)
            {
                // The instance name is used on both sides, so userManager gives this.userManager =
                // userManager;.
                String newLine = "this." + component.getInstanceName() + " = " + component.getInstanceName() + ";";
                lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
            }
        }
        return lineChanges;
    }

    /**
     * Generate a line change that sets the parameter declarations
     * <p/>
     * e.g. @ClasspathComponentImport() final IUserManager userManager,
     *
     * @param filteredComponents the components that need to be generated
     * @param sourceLine         the source line that will be re-written
     * @param lineCount          the line number of the line being re-written
     */
    private List<LineChange> setParameterDeclarations(Iterable<Component> filteredComponents, String sourceLine, int lineCount)
    {
        List<LineChange> lineChanges = Lists.newArrayList();
        if (isParameterDefinition(sourceLine))
        {
            for (Component component : filteredComponents)
            {
                String newLine;
                // A non-blank key is placed as a quoted string in the annotation argument.
                // Otherwise the annotation is written with empty parentheses.
                if (StringUtils.isNotBlank(component.getKey()))

                {
                    // For example, key userManager, type com.example.IUserManager and instance
                    // userManager give the annotation with ("userManager") followed by final
                    // com.example.IUserManager userManager, and every generated parameter ends
                    // with a comma.
                    newLine = "@com.atlassian.plugin.spring.scanner.annotation.imports.ClasspathComponentImport(\"" + component.getKey() + "\") final " + component.getFullItemName() + " " + component.getInstanceName() + ",";
                }
                else
                {
                    newLine = "@com.atlassian.plugin.spring.scanner.annotation.imports.ClasspathComponentImport() final " + component.getFullItemName() + " " + component.getInstanceName() + ",";
                }

                lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
            }
        }
        return lineChanges;
    }

    /**
     * Generate a line change that sets the field declarations
     * <p/>
     * private final IUserManager userManager;
     *
     * @param filteredComponents the components that need to be generated
     * @param sourceLine         the source line that will be re-written
     * @param lineCount          the line number of the line being re-written
     */
    private List<LineChange> setFieldDeclarations(Iterable<Component> filteredComponents, String sourceLine, int lineCount)
    {
        List<LineChange> lineChanges = Lists.newArrayList();
        if (isFieldDefinition(sourceLine))
        {
            for (Component component : filteredComponents)
            {
                // The fully qualified type is written, so the field needs no import, e.g. private
                // final com.example.IUserManager userManager;.
                String newLine = "private final " + component.getFullItemName() + " " + component.getInstanceName() + ";";
                lineChanges.add(new LineChange(lineCount, sourceLine, newLine));
            }
        }
        return lineChanges;
    }

    private boolean isFieldParameterSettingDefinition(final String sourceLine)
    {
        // matches must cover the whole line, and the field name allows only ASCII letters. So
        // this.userManager = userManager; matches, while this.user2 = x; or a line ending in a
        // comment does not.
        return sourceLine.matches("^\\s*this\\.[a-zA-Z]+\\s*=.*;$");
    }

    private boolean isParameterDefinition(final String sourceLine)
    {
        // The dots in the package are regex wildcards, which also match literal dots; the line
        // must contain final somewhere after the annotation name.
        return sourceLine.matches("^\\s*@com.atlassian.plugin.spring.scanner.annotation.imports.ClasspathComponentImport.*final.*$");
    }

    private boolean isFieldDefinition(final String sourceLine)
    {
        // \s* allows no space between the words, and any line starting with private final matches,
        // including a constant or a method declared private final.
        return sourceLine.matches("^\\s*private\\s*final.*$");
    }

    private void createClasspathComponentFile(List<Component> filteredComponents) throws MojoExecutionException
    {
        // The keys are the names the template reads; the components entry holds ComponentContext
        // objects, not Component.
        Map<String, Object> context = Maps.newHashMap();
        context.put("tool", project.getToolName());
        context.put("toolVersion", project.getToolVersion());
        context.put("creationDate", project.getToolCreationDate());
        context.put("application", applicationType);
        context.put("packageName", project.getPackageName());
        context.put("components", getComponentsContext(filteredComponents));

        // The new file goes under the root target folder, at the same relative path that the
        // update path reads under the source folder.
        TemplatedSourceFileCreator.createFileFromTemplate(
                CLASSPATH_COMPONENTS_VM,
                new File(fileAndDirectory.getRootTargetFolder(), fileAndDirectory.getRelativeFile().getPath()),
                context);
    }

    private List<Component> getComponentsForApplicationType(Iterable<Component> components, final String applicationType)
    {
        // The result is copied into a list so apply can check its size. The predicate keeps null
        // entries, and since the constructor rejects a null application type it keeps every
        // non-null one too.
        return Lists.newArrayList(Iterables.filter(components, new Predicate<Component>()
        {
            @Override
            public boolean apply(@Nullable Component component)
            {
                if (component == null)
                {
                    return true;
                }
                else if (applicationType == null)
                {
                    return false;
                }
                else
                {
                    // every component is kept regardless of application type
                    return true;
                }
            }
        }));
    }

    private List<ComponentContext> getComponentsContext(Iterable<Component> components)
    {
        return Lists.newArrayList(Iterables.transform(components, new Function<Component, ComponentContext>()
        {
            @Nullable
            @Override
            public ComponentContext apply(@Nullable Component component)
            {
                // Arguments go in the order class name, instance name, key, matching the
                // ComponentContext constructor rather than its field order.
                return new ComponentContext(component.getFullItemName(), component.getInstanceName(), component.getKey());
            }
        }));
    }

    /**
     * Read-only holder that exposes className, instanceName and key to the template through
     * getters.
     */
    public class ComponentContext
    {
        private final String key;
        private final String className;
        private final String instanceName;

        public ComponentContext(String className, String instanceName, String key)
        {
            this.className = className;
            this.instanceName = instanceName;
            this.key = key;
        }

        public String getKey()
        {
            return key;
        }

        public String getClassName()
        {
            return className;
        }

        public String getInstanceName()
        {
            return instanceName;
        }
    }

    /**
     * Protected so a subclass can substitute the scan; each call starts from a fresh status
     * object.
     */
    protected SourceFileAnnotationStatus getSourceFileAnnotationStatus(List<Component> components, File sourceFile)
    {
        return new SourceFileAnnotationStatus().invoke(components, sourceFile);
    }

    protected class SourceFileAnnotationStatus
    {
        /**
         * True only when every requested component was found on an annotated line before the file
         * ended.
         */
        private boolean alreadyAnnotated;
        private Iterable<Component> undefinedComponents;

        public SourceFileAnnotationStatus()
        {
        }

        public boolean alreadyAnnotated()
        {
            return alreadyAnnotated;
        }

        public Iterable<Component> getUndefinedComponents()
        {
            return undefinedComponents;
        }

        /**
         * Reads the file until every component has been found on an annotated line, as a whole
         * name and once however many lines name it, or until input ends. Components never seen
         * become undefinedComponents. A read error is printed, and the scan result so far is used.
         */
        public SourceFileAnnotationStatus invoke(List<Component> components, File sourceFile)
        {
            Preconditions.checkNotNull(project);
            Preconditions.checkNotNull(sourceFile);
            alreadyAnnotated = false;
            final List<Component> foundComponents = Lists.newArrayList();
            // try-with-resources closes the reader even when the scan stops early or throws.
            try (BufferedReader br = new BufferedReader(new FileReader(sourceFile)))
            {
                String sourceLine;

                while ((sourceLine = br.readLine()) != null && !alreadyAnnotated)
                {
                    for (Component component : components)
                    {
                        // matches a line annotated with a ClasspathComponent annotation for the component's type
                        String classpathComponentDeclarationExpression = "^.*@.*ClasspathComponent.*" + component.getFullItemName() + "\\b.*$";
                        // Without the contains check, a type named on two lines would count twice
                        // and could reach components.size() while another component is still
                        // missing.
                        if (!foundComponents.contains(component) && sourceLine.matches(classpathComponentDeclarationExpression))
                        {
                            foundComponents.add(component);
                        }
                    }
                    // Reading stops once every component has been found.
                    if (foundComponents.size() == components.size())
                    {
                        alreadyAnnotated = true;
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            // Iterables.filter returns a live view over foundComponents that is re-evaluated each
            // time getUndefinedComponents is iterated. foundComponents is not changed after this
            // point, so the result stays stable.
            undefinedComponents = Iterables.filter(components, new Predicate<Component>()
            {
                @Override
                public boolean apply(@Nullable Component component)
                {
                    return !foundComponents.contains(component);
                }
            });

            return this;
        }
    }
}
