/*
 * Builds a Windows batch script using DefaultScriptHelper's shared lists, with cmd syntax in place
 * of shell syntax. The constructor turns off echo, changes to the script's drive and directory,
 * and maps mvn2 and mvn3 to .bat wrappers. Settings and local repository calls set variables and
 * add Maven flags. Every command is emitted through call.
 */
package com.atlassian.maven.plugins.sourcerelease.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class WindowsScriptHelper extends DefaultScriptHelper implements ScriptHelper {

	private Map<String, String> mavenMap= new HashMap<String, String>();
	
	public WindowsScriptHelper(File directory, String filename, boolean withTests) {
		super(directory, filename, withTests);
		this.newLine="\n";
		// %* forwards all arguments passed to the batch script.
		this.extraCli=" %* ";
		this.preliminaryLines.add("@echo off");
		// %~dp0 is the drive and directory of the running script; /d lets cd switch drive as well.
		this.preliminaryLines.add("cd /d \"%~dp0\"");
		mavenMap.put(MavenVersion.MAVEN2.getCmd(), "mvn2.bat");
		mavenMap.put(MavenVersion.MAVEN3.getCmd(), "mvn3.bat");
	}

	@Override
	public void addSettingsLine(String settingsFilename) {
		this.preliminaryLines.add("set SETTINGSFILE=" + settingsFilename);
		this.addToMavenCommands("-s %SETTINGSFILE%");
	}

	@Override
	public void addLocalRepoLine(String localRepoFilename) {
		this.preliminaryLines.add("set LOCALREPO=" + localRepoFilename);
		// %cd% is the script's own directory at run time, since the script moves there first.
		this.addToMavenCommands("-Dmaven.repo.local=%cd%\\%LOCALREPO%");
	}

	@Override
	public void addCurrentDirToPath() {
		this.preliminaryLines.add("set PATH=%cd%;%PATH%");
	}

	@Override
	public void useErrorMode() {
        // Batch has no set -e, so instead of a preliminary line this stores an exit check in
        // betweenEachCommand that uses the failing command's error level.
        this.betweenEachCommand = "if %errorlevel% neq 0 exit /b %errorlevel%";
	}

	@Override
	public void addOtherPreliminaryLine(String line) {
		this.preliminaryLines.add(line);
	}

	@Override
	public void addCommand(String command, boolean isMaven, boolean takesExtraCli) {
		this.addCommand(command, "", isMaven, takesExtraCli);
	}

	@Override
	public void addCommand(String command, String arguments, boolean isMaven, boolean takesExtraCli) {
		String cmd = command;
		if(isMaven) {
			cmd = mavenMap.get(command); 
		}
		if (!StringUtils.isBlank(arguments)) {
			cmd = cmd + " " + arguments;
		}
		if(isMaven) {
			// Maven flags are captured at this point, so settings or local repository lines must
			// be added before Maven commands to apply to them.
			cmd += this.appendToMavenCommands; 
		} 
		if(takesExtraCli) {
			cmd += this.extraCli;
		}
		// call is needed because the Maven entries are .bat wrappers, and running another batch
		// file without call would end this script once that file finishes.
		cmd = "call " + cmd;
		this.commands.add(cmd);
	}
}
