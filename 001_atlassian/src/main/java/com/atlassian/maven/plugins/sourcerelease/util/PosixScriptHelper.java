/*
 * Builds a POSIX shell script on top of DefaultScriptHelper's shared line lists. The constructor
 * seeds a shebang line and a cd into the script's own directory, and maps the mvn2 and mvn3 keys
 * to wrapper scripts. Settings and local repository calls define shell variables and add flags for
 * Maven commands. addCommand assembles each line from a key or raw command, its arguments, those
 * flags and the forwarded script arguments.
 */
package com.atlassian.maven.plugins.sourcerelease.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PosixScriptHelper extends DefaultScriptHelper implements ScriptHelper {
	
	private Map<String, String> mavenMap= new HashMap<String, String>();
	
	public PosixScriptHelper(File directory, String filename, boolean withTests) {
		super(directory, filename, withTests);
		this.newLine="\n";
		// "$@" forwards every argument given to the generated script, each kept as one word.
		this.extraCli=" \"$@\"";
		this.preliminaryLines.add("#! /bin/sh");
		// Moving to the script's directory makes the relative file names used later resolve there,
		// wherever the script is started from.
		this.preliminaryLines.add("cd \"`dirname \"$0\"`\"");
		
		mavenMap.put(MavenVersion.MAVEN2.getCmd(), "mvn2.sh");
		mavenMap.put(MavenVersion.MAVEN3.getCmd(), "mvn3.sh");
	}
	
	public void addSettingsLine(String settingsFilename) {
		this.preliminaryLines.add("SETTINGSFILE=\"" + settingsFilename + "\"");
		this.addToMavenCommands("-s $SETTINGSFILE");
	}
	
	public void addLocalRepoLine(String localRepoFilename) {
		this.preliminaryLines.add("LOCALREPO=\"" + localRepoFilename + "\"");
		// `pwd` expands at run time after the cd, so the local repository path becomes absolute
		// under the script's directory.
		this.addToMavenCommands("-Dmaven.repo.local=\"`pwd`/$LOCALREPO\"");
	}
	
	public void addCurrentDirToPath() {
		this.preliminaryLines.add("export PATH=.:$PATH");
	}
	
	public void useErrorMode() {
		this.preliminaryLines.add("set -e");
	}
	
	public void addOtherPreliminaryLine(String line) {
		this.preliminaryLines.add(line);
	}
	
	public void addCommand(String command, boolean isMaven, boolean takesExtraCli) {
		this.addCommand(command, "", isMaven, takesExtraCli);
	}
	
	public void addCommand(String command, String arguments, boolean isMaven, boolean takesExtraCli) {
        String cmd = command;
        if(isMaven) {
            cmd = mavenMap.get(command);
        }
        if (!StringUtils.isBlank(arguments)) {
            cmd = cmd + " " + arguments;
        }
		if(isMaven) {
			// The Maven flags are read now, so settings or local repository lines added later miss
			// this command. For example, addCommand("mvn3", "clean install", true, true) after
			// addSettingsLine gives mvn3.sh clean install, then the settings flag, then "$@".
			cmd += this.appendToMavenCommands;
		} 
		if(takesExtraCli) {
			cmd += this.extraCli;
		}
		this.commands.add(cmd);
	}
}
