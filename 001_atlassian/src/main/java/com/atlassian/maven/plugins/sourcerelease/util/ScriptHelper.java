package com.atlassian.maven.plugins.sourcerelease.util;

import java.io.IOException;

/**
 * Builds a script line by line; preliminary lines come before the commands.
 */
public interface ScriptHelper {

	/**
	 * Called when the script is ready to be constructed
	 */
	public void writeScript() throws IOException;

	
	/**
	 * Line to execute before any other command. It should be about telling Maven to use a specific settings file
	 * @param settingsFilename Settings file name
	 */
	public void addSettingsLine(String settingsFilename);

	/**
	 * Line to execute before any other command. It should be about telling Maven to use a specific local repository
	 * @param localRepoFilename local repository file name
	 */
	public void addLocalRepoLine(String localRepoFilename);

	/**
	 * A command to add to the path the current directory, so scripts re-executable from another location
	 */
	public void addCurrentDirToPath();
	/**
	 * This functions tells the whole script to fail upon first error
	 */
	public void useErrorMode();
	
	/**
	 * The line is added verbatim to the preliminary lines.
	 */
	public void addOtherPreliminaryLine(String line);
	
	/**
	 * Add a command to the script. 
	 */
	public void addCommand(String command, boolean isMaven, boolean takesExtraCli);
	
	/**
	 * Blank arguments are ignored; when isMaven is set, command is a MavenVersion cmd key.
	 */
	public void addCommand(String command, String arguments, boolean isMaven, boolean takesExtraCli);
	
	/**
	 * Adapt a relative or absolute file name and write the adaptation into filename file
	 */
	void includeSettingsFile(String directory, String filename) throws IOException;
	
}
