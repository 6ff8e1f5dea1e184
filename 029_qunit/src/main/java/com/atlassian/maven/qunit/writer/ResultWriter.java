/*
 * Writes one test suite result as an XML report file in a given directory, rendered by a Soy
 * template. The template is compiled on the first call and kept in a static field for all later
 * calls, and the class is used only through its static method.
 */
package com.atlassian.maven.qunit.writer;

import com.atlassian.maven.qunit.collector.TestResult;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.tofu.SoyTofu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Output test result
 */
public class ResultWriter
{
    /**
     * Stays null until the first report is written, then is reused.
     */
    private static SoyTofu tofu;

    private ResultWriter()
    {
        // hidden constructor
    }

    public static void outputXmlTestSuiteResult(TestResult result, File reportsDir) throws IOException
    {
        setUpTofu();

        // For example, "js/foo.html" with a '/' separator becomes "TEST-js-foo.html", so nested
        // test files get flat names in one directory.
        final String testFileName = "TEST-" + result.getTestFilename().replace(File.separatorChar, '-');
        final File xmlResultFile = new File(reportsDir, testFileName + ".xml");

        Writer writer = null;
        try
        {
            // Overwrites any existing report of the same name.
            writer = new FileWriter(xmlResultFile);
            writer.write(
                    tofu.newRenderer("qunit.tests.xml.testSuiteResult").setData(result.toSoyMapData()).render()
            );
        }
        finally
        {
            // The writer is null if opening the file threw, so close runs only on an opened
            // writer.
            if (writer != null)
            {
                writer.close();
            }
        }
    }

    /**
     * Lazy initialisation of tofu so we don't always read in soy files
     * even when we don't need to
     */
    private static void setUpTofu()
    {
        if (tofu == null)
        {
            // The template is loaded from the classpath.
            SoyFileSet.Builder fileSetBuilder =
                    new SoyFileSet.Builder().add(ResultWriter.class.getClassLoader().getResource(
                            "templates/testsuite-result.soy"));

            tofu = fileSetBuilder.build().compileToJavaObj();
        }
    }
}
