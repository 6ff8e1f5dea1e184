/*
 * Records one planned edit: a line number, the text found on that line, and the generated text for
 * it. The task scanners number lines from 1, counted as they read.
 */
package com.atlassian.maven.plugins.assc.task;

public class LineChange {
    private int lineNumber;
    private final String sourceLine;
    private final String newLine;

    public LineChange(int lineNumber, String sourceLine, String newLine) {
        this.lineNumber = lineNumber;
        this.sourceLine = sourceLine;
        this.newLine = newLine;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public String getNewline() {
        return newLine;
    }

    public String getOldLine() {
        return sourceLine;
    }

    @Override
    public String toString() {
        return String.format("[%d]:[%s]:[%s]", lineNumber, sourceLine, getNewline());
    }
}
