/*
 * Contract for building the list of tasks that one conversion needs; building it may fail while
 * files are located or parsed.
 */
package com.atlassian.maven.plugins.assc.task;

import java.io.FileNotFoundException;

import org.apache.maven.plugin.MojoFailureException;
import org.dom4j.DocumentException;

public interface ConversionFactory {

    Iterable<Task> defineConversions() throws FileNotFoundException, DocumentException, MojoFailureException;
}
