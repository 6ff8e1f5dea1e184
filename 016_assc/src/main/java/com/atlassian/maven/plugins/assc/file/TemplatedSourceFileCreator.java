/*
 * Renders a classpath Velocity template with a caller-supplied map of values and writes the text
 * to a target file, replacing its content. Velocity's static engine is configured once, on the
 * first call, guarded by a static flag. Failures to load the template or write the file surface as
 * MojoExecutionException carrying only the original message.
 */
package com.atlassian.maven.plugins.assc.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

public class TemplatedSourceFileCreator {

    /**
     * Shared across the JVM, so Velocity.init runs only on the first createFileFromTemplate call.
     */
    private static boolean initialized = false;

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    private static void init()
    {
        if (!initialized)
        {
            Properties props = new Properties();
            // A classpath loader means templateName is a classpath resource path, not a file
            // system path.
            props.put("resource.loader", "class");
            props.put("class.resource.loader.description", "Velocity Classpath Resource Loader");
            props.put("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
            Velocity.init(props);
            initialized = true;
        }
    }

    public static void createFileFromTemplate(final String templateName, final File targetFile, final Map<String, Object> context) throws MojoExecutionException
    {
        init();

        Template template = null;

        try
        {
            template = Velocity.getTemplate(templateName);

        }
        catch( ResourceNotFoundException rnfe )
        {
            // couldn't find the template
            throw new MojoExecutionException(rnfe.getMessage());
        }
        catch( ParseErrorException pee )
        {
            // syntax error: problem parsing the template
            throw new MojoExecutionException(pee.getMessage());
        }
        catch( MethodInvocationException mie )
        {
            // something invoked in the template
            // threw an exception
            throw new MojoExecutionException(mie.getMessage());
        }
        catch( Exception e )
        {
            // Catch-all for anything else getTemplate throws, so callers handle only
            // MojoExecutionException.
            throw new MojoExecutionException(e.getMessage());
        }

        StringWriter sw = new StringWriter();

        VelocityContext velocityContext = new VelocityContext();
        // Each map entry is copied into a fresh VelocityContext, so template references such as
        // $name resolve to the matching value.
        for (String key : context.keySet())
        {
            velocityContext.put(key, context.get(key));
        }

        // The whole output is rendered into memory before the target is opened. A merge failure
        // therefore leaves an existing target file untouched.
        template.merge(velocityContext, sw);

        if (!targetFile.exists())
        {
            // getParentFile must be non-null here, so targetFile needs a directory component.
            targetFile.getParentFile().mkdirs();
        }

        BufferedWriter writer = null;
        try
        {
            // FileWriter truncates any existing content and uses the platform default encoding.
            writer = new BufferedWriter(new FileWriter(targetFile));
            writer.write(sw.toString());
        }
        catch (IOException ioe)
        {
            throw new MojoExecutionException(ioe.getMessage());
        }
        finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                }
            }
            catch (IOException ioe2)
            {
                // Closing flushes the buffer, so a failure here means the content may be only
                // partly written.
                throw new MojoExecutionException(ioe2.getMessage());
            }
        }

    }

}
