/*
 * Builds the lines of a Windows batch script into the inherited preliminaryLines and commands
 * lists, using set, %VAR% references and CRLF line endings. Error mode is held in
 * betweenEachCommand rather than added as a preliminary line. addCommand reads
 * appendToMavenCommands at the moment it is called, so options added later do not reach Maven
 * commands that were already added.
 */
package com.atlassian.distribution.scriptwriter;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class WindowsScriptWriter extends AbstractScriptWriter
{

    public WindowsScriptWriter(File directory, String filename, boolean withTests)
    {
        super(directory, filename, withTests);
        this.newLine = "\r\n";
        // %* forwards every argument given to the batch file to each command that takes extra CLI.
        this.extraCli = " %* ";

        preliminaryLines.add("@echo off");
    }

    @Override
    public void addSettingsLine(String settingsFilename)
    {
        preliminaryLines.add("set SETTINGSFILE=" + settingsFilename);
        addToMavenCommands("-s %SETTINGSFILE%");
    }

    @Override
    public void addLocalRepoLine(String localRepoFilename)
    {
        preliminaryLines.add("set LOCALREPO=" + localRepoFilename);
        // %cd% expands at run time to the caller's current directory, so the repository path is
        // based on wherever the script is run from.
        addToMavenCommands("-Dmaven.repo.local=%cd%\\%LOCALREPO%");
    }

    @Override
    public void addCurrentDirToPath()
    {
        preliminaryLines.add("set PATH=%cd%;%PATH%");
    }

    @Override
    public void useErrorMode()
    {
        // This check exits the script with the failing command's errorlevel whenever that
        // errorlevel is nonzero.
        betweenEachCommand = "if %errorlevel% neq 0 exit /b %errorlevel%";
    }

    @Override
    public void addOtherPreliminaryLine(String line)
    {
        preliminaryLines.add(line);
    }

    @Override
    public void addCommand(String command, boolean isMaven, boolean takesExtraCli)
    {
        addCommand(command, "", isMaven, takesExtraCli);
    }

    @Override
    public void addCommand(String command, String arguments, boolean isMaven, boolean takesExtraCli)
    {
        String cmd = command;
        if (!StringUtils.isBlank(arguments))
        {
            cmd += (" " + arguments);
        }
        if (isMaven)
        {
            cmd += appendToMavenCommands;
        }
        if (takesExtraCli)
        {
            cmd += extraCli;
        }
        // call makes control return to this script after it runs another batch file such as mvn.
        // For example, "mvn" with "install" and extra CLI gives: call mvn install %* .
        cmd = "call " + cmd;
        commands.add(cmd);
    }


}
