/*
 * An immutable holder of two values, either of which may be null, whose equals and hashCode
 * compare both sides by value.
 */
package com.lorbelix.lorbelix_android.utils;

/**
 * Two values compared by value, so a Pair can be a map key.
 */
public final class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // A null side equals only a null side; otherwise that side's own equals decides.
        return (left == null ? other.left == null : left.equals(other.left))
                && (right == null ? other.right == null : right.equals(other.right));
    }

    @Override
    public int hashCode() {
        // Example: left hash 2 and right hash 5 give 2*31+5 = 67; a null side counts as 0.
        return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
    }
}
