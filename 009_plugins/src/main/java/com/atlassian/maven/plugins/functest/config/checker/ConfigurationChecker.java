/*
 * check validates the folder first, then gathers .xml files in sorted path order. It parses each
 * file with a fresh DOM builder and records one message per problem instead of stopping at the
 * first. The messages go into a CheckResult, which callers query with hasErrors and render with
 * getFormattedMessage.
 */
package com.atlassian.maven.plugins.functest.config.checker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Checks the XML backup files of the functional tests: each must be a readable, well-formed XML
 * document, and the folder must hold at least one. In local mode only the files directly in the
 * folder are checked, otherwise its sub-folders too.
 */
public class ConfigurationChecker {
    private final File xmlFolder;

    private ConfigurationChecker(File xmlFolder) {
        this.xmlFolder = xmlFolder;
    }

    public static ConfigurationChecker createDefaultChecker(File xmlFolder) {
        return new ConfigurationChecker(xmlFolder);
    }

    public CheckResult check(boolean localMode) {
        final List<String> errors = new ArrayList<>();
        // A missing folder, or a plain file, ends the check at once with a single error, since
        // there is nothing to list.
        if (!xmlFolder.isDirectory()) {
            errors.add(xmlFolder.getPath() + ": folder not found");
            return new CheckResult(errors);
        }
        final List<File> files = new ArrayList<>();
        // Local mode means non-recursive: sub-folders are entered only when localMode is false.
        collectXmlFiles(xmlFolder, !localMode, files);
        // An empty list still reaches the loop below, which does nothing, so the result holds just
        // this one error.
        if (files.isEmpty()) {
            errors.add(xmlFolder.getPath() + ": no XML backup files");
        }
        for (File file : files) {
            try {
                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Stops the parser from loading external DTDs named in a DOCTYPE, while
                // well-formedness is still checked. If the parser rejects this feature, the
                // ParserConfigurationException is caught below and reported against the file.
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                // Empty content or broken nesting makes parse throw a SAXException. Its message
                // then follows the file path in the report.
                factory.newDocumentBuilder().parse(file);
            } catch (SAXException | IOException | ParserConfigurationException e) {
                // Errors are collected per file, so one bad file does not hide problems in the
                // files after it.
                errors.add(file.getPath() + ": " + e.getMessage());
            }
        }
        return new CheckResult(errors);
    }

    private static void collectXmlFiles(File folder, boolean recursive, List<File> files) {
        final File[] children = folder.listFiles();
        // listFiles returns null on an I/O error or for a non-directory. Such a folder contributes
        // no files.
        if (children == null) {
            return;
        }
        // File sorts by pathname, which fixes the order of files and therefore of error lines. For
        // example, broken.xml is reported before empty.xml.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) {
                    collectXmlFiles(child, true, files);
                }
            } else if (child.getName().endsWith(".xml")) {
                // endsWith is case-sensitive, so notes.txt and names such as A.XML are both
                // ignored.
                files.add(child);
            }
        }
    }

    public static class CheckResult {
        private final List<String> errors;

        /**
         * Takes the caller's list as given, without copying it.
         */
        CheckResult(List<String> errors) {
            this.errors = errors;
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }

        /**
         * One line per failing file, naming it and its problem.
         */
        public String getFormattedMessage() {
            return String.join("\n", errors);
        }
    }
}
