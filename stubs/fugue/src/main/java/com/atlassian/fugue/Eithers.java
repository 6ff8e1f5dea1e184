/*
 * Stand-in for Eithers of the functional library (com.atlassian.fugue) of the code's maker, which
 * cannot be had: only getOrThrow.
 */
package com.atlassian.fugue;

public final class Eithers {
    private Eithers() {
    }

    /**
     * @return the right value
     * @throws X the left value
     */
    public static <X extends Exception, A> A getOrThrow(Either<X, A> either) throws X {
        if (either.isLeft()) {
            throw either.getLeft();
        }
        return either.getRight();
    }
}
