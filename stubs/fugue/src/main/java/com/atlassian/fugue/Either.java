/*
 * Stand-in for Either of the functional library (com.atlassian.fugue) of the code's maker, which
 * cannot be had: a value that is either a left (by custom, a failure) or a right.
 */
package com.atlassian.fugue;

public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, false);
    }

    public boolean isLeft() {
        return isLeft;
    }

    L getLeft() {
        return left;
    }

    R getRight() {
        return right;
    }
}
