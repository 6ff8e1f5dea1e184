/*
 * Builds the lines of a POSIX sh script into the inherited preliminaryLines and commands lists.
 * The constructor adds a shebang and a cd into the script's own folder. The setup calls add
 * variable assignments, and addCommand assembles each command line. addCommand reads
 * appendToMavenCommands at the moment it is called, so settings and local-repo options added later
 * do not reach Maven commands that were already added.
 */
package com.atlassian.distribution.scriptwriter;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class PosixScriptWriter extends AbstractScriptWriter
{
    public PosixScriptWriter(File directory, String filename, boolean withTests)
    {
        super(directory, filename, withTests);
        this.newLine = "\n";
        // A quoted "$@" forwards each script argument as its own word and keeps any spaces inside
        // an argument.
        this.extraCli = " \"$@\"";

        preliminaryLines.add("#! /bin/sh");
        // Changing to the script's folder makes relative SETTINGSFILE and LOCALREPO paths resolve
        // against that folder.
        preliminaryLines.add("cd \"`dirname \"$0\"`\"");
    }

    @Override
    public void addSettingsLine(String settingsFilename)
    {
        preliminaryLines.add("SETTINGSFILE=\"" + settingsFilename + "\"");
        addToMavenCommands("-s $SETTINGSFILE");
    }

    @Override
    public void addLocalRepoLine(String localRepoFilename)
    {
        preliminaryLines.add("LOCALREPO=\"" + localRepoFilename + "\"");
        // `pwd` turns the repository path into an absolute one, based on the folder entered at
        // start.
        addToMavenCommands("-Dmaven.repo.local=\"`pwd`/$LOCALREPO\"");
    }

    @Override
    public void addCurrentDirToPath()
    {
        preliminaryLines.add("export PATH=.:$PATH");
    }

    @Override
    public void useErrorMode()
    {
        preliminaryLines.add("set -e");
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
        // Blank or whitespace-only arguments add nothing. For example, "mvn" with "install", not
        // Maven and with extra CLI, gives: mvn install "$@".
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
        commands.add(cmd);
    }
}
