package com.atlassian.maven.plugins.sourcerelease.util;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.util.List;

/**
 * Converts JVM paths for external tools; only under Cygwin does the path actually change.
 */
public class OsPathUtils {

    public static enum OsType {
        NATIVE {
            @Override
            public String adaptPath(String nativePath) {
                return nativePath;
            }
        },
        CYGWIN {
            @Override
            public String adaptPath(String nativePath) {
                try {
                    // Runs cygpath on every call and takes its first output line; empty output
                    // fails with IndexOutOfBoundsException.
                    String[] cmd = { "cygpath", "-u", nativePath };
                    ProcessExecution execution = new ProcessExecution();
                    ProcessExecution.ExecutionResult<List<String>> result = execution.executeCommand(cmd, new ProcessExecution.ListStreamConverter());
                    if (result.returnCodes() != 0){
                        throw new RuntimeException("Unable to convert path: '" + nativePath + "'. Result: " + result.getErrors());
                    }
                    return result.getOutput().get(0);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        },
        /**
         * MSYS paths are passed through unchanged, exactly like NATIVE.
         */
        MSYS {
            @Override
            public String adaptPath(String nativePath) {
                return nativePath;
            }
        };

        /**
         * Adapt path to the current operating system.  Typically
         * used to ensure that paths used by the JVM are understood
         * by external commands.
         * @param nativePath the path to convert to
         * @return the adapted path to this OS
         */
        public abstract String adaptPath(String nativePath);
    }

    private static OsType detectOsType() {
        final String[] cmd = { "uname", "-s" };
        final ProcessExecution execution = new ProcessExecution();

        try {
            final ProcessExecution.ExecutionResult<List<String>> result = execution.executeCommand(cmd, new ProcessExecution.ListStreamConverter());
            // A nonzero uname exit means NATIVE, but an IOException from running uname is rethrown
            // unchecked.
            if (result.returnCodes() == 0) {
                String systemName = result.getOutput().get(0);
                if (systemName.contains("CYGWIN")) {
                    return OsType.CYGWIN;
                } else if (systemName.contains("MINGW")) {
                    return OsType.MSYS;
                }
            }
            return OsType.NATIVE;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Memoized, so uname runs on the first adaptPath call and the detected type is reused
     * afterwards.
     */
    private static Supplier<OsType> current = Suppliers.memoize(new Supplier<OsType>() {
        @Override
        public OsType get() {
            return detectOsType();
        }
    });

    /**
     * Adapt path to the current operating system.  Typically
     * used to ensure that paths used by the JVM are understood
     * by external commands.
     * @param nativePath the path to convert to
     * @return the adapted path to this OS
     */
    public static String adaptPath(String nativePath) {
        return current.get().adaptPath(nativePath);
    }
}
