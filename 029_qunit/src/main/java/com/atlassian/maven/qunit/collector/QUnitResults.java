/*
 * Plain data holders for a QUnit results tree: a file holds modules and loose test cases, a module
 * holds test cases, and each test case holds its assertion results.
 */
package com.atlassian.maven.qunit.collector;

public class QUnitResults {
    static class AssertionResult {
        public String message;
        public boolean result;
        public String actual;
        public String expected;

        @Override
        public String toString() {
            return "Assertion: " + message + " result " + result;
        }
    }

    static class TestCaseResults {
        public String name;
        /**
         * Arrays start empty rather than null, so code walking the tree can loop over them without
         * a null check unless a field is reassigned to null.
         */
        public AssertionResult[] messages = new AssertionResult[0];
        /**
         * Counts are stored fields, not computed from the messages array, so they may disagree
         * with it.
         */
        public int failed;
        public int passed;
        public int total;

        @Override
        public String toString() {
            return "Test: " + name + " passed " + passed + " / " + total;
        }

    }

    static class ModuleResults {
        public String name;
        public int failed;
        public int passed;
        public int total;
        public TestCaseResults[] tests = new TestCaseResults[0];

        @Override
        public String toString() {
            return "Module: " + name + " passed " + passed + " / " + total;
        }
    }

    static class FileResults {
        public ModuleResults[] modules = new ModuleResults[0];
        public TestCaseResults[] tests = new TestCaseResults[0];
    }
}
