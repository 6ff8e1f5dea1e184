/*
 * Stores a StackInfo as JSON in stack.json under the working directory, with Gson converting on
 * write and back on read.
 */
package com.atlassian.maven.plugins.aws.it

import com.google.gson.Gson
import java.io.File
import org.apache.commons.io.FileUtils

class StackInfoProvider(private val workingDirectory: File) {

    fun read(): StackInfo {
        val json = FileUtils.readFileToString(file())
        return Gson().fromJson(json, StackInfo::class.java)
    }

    private fun file(): File {
        // Both read and write use this fixed path, so read returns what the last write stored.
        return File(workingDirectory, "stack.json")
    }

    fun write(stackInfo: StackInfo) {
        val json = Gson().toJson(stackInfo)
        FileUtils.writeStringToFile(file(), json)
    }
}
