package com.atlassian.bamboo.security.classlist;

/**
 * A class list could not be generated.
 */
public class ClasslistGeneratorException extends Exception {
    public ClasslistGeneratorException(String message, Throwable cause) {
        super(message, cause);
    }
}
