/*
 * Each test writes files into a fresh temporary folder and runs a checker on its root. The tests
 * cover passing files, per-file errors and their order, missing and empty folders, and local mode.
 */
package com.atlassian.maven.plugins.functest.config.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationCheckerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(String path, String content) throws IOException {
        File file = new File(temp.getRoot(), path);
        // Creates parent folders so that nested paths such as sub/broken.xml can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private ConfigurationChecker.CheckResult check(boolean localMode) {
        return ConfigurationChecker.createDefaultChecker(temp.getRoot()).check(localMode);
    }

    @Test
    public void wellFormedFilesPass() throws IOException {
        write("a.xml", "<backup/>");
        // Skipped by the checker, because only names ending in .xml are collected.
        write("notes.txt", "not xml");
        assertFalse(check(false).hasErrors());
    }

    @Test
    public void eachBrokenOrEmptyFileIsNamed() throws IOException {
        write("good.xml", "<backup/>");
        File broken = write("broken.xml", "<backup><a></backup>");
        File empty = write("empty.xml", "");
        ConfigurationChecker.CheckResult result = check(false);
        assertTrue(result.hasErrors());
        String[] lines = result.getFormattedMessage().split("\n");
        // Two lines, because good.xml parses. Sorting places broken.xml before empty.xml.
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith(broken.getPath() + ": "));
        assertTrue(lines[1].startsWith(empty.getPath() + ": "));
    }

    @Test
    public void missingOrEmptyFolderIsAnError() {
        // The root is still empty, which gives the no-XML-files error. The folder "none" does not
        // exist, which gives folder not found.
        assertTrue(check(false).hasErrors());
        assertTrue(ConfigurationChecker.createDefaultChecker(new File(temp.getRoot(), "none")).check(false).hasErrors());
    }

    @Test
    public void localModeChecksOnlyTheFolderItself() throws IOException {
        write("a.xml", "<backup/>");
        write("sub/broken.xml", "<backup>");
        // Local mode does not enter sub, so its broken file goes unseen. The recursive check names
        // it.
        assertFalse(check(true).hasErrors());
        assertTrue(check(false).getFormattedMessage().contains("broken.xml"));
    }
}
