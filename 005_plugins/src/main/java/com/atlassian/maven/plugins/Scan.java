package com.atlassian.maven.plugins;

import java.io.File;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.BuildPluginManager;
import org.apache.maven.project.MavenProject;

/**
 * Contract for a scanner: decide which files are in scope, then run it.
 */
public interface Scan {
	/**
	 * File type supported by the implmenetation
	 * @param file
	 * @return
	 */
	public boolean detectFileToScan(File file);
	
	/**
	 * do actual scan
	 */
	public void scan(MavenProject project,MavenSession session,BuildPluginManager pluginManager);
	
	
}
