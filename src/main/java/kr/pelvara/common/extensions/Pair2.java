/*
 * Holds two values in final fields, with value-based equality, hashing and text form. Companion.of
 * builds the same pair as the constructor, and the single Companion instance is made in the static
 * block.
 */
package kr.pelvara.common.extensions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Pair2<L, R> {
    public static final Companion Companion;
    private final L left;
    private final R right;

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker is ignored; this overload only lets the static block build the Companion.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final <L, R> Pair2<L, R> of(L l, R r) {
            return new Pair2<>(l, r);
        }
    }

    public Pair2(L l, R r) {
        this.left = l;
        this.right = r;
    }

    public final L getLeft() {
        return this.left;
    }

    public final R getRight() {
        return this.right;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference is equal at once; otherwise both sides must match under null-safe
        // equality, so Pair2(null, 1) equals Pair2(null, 1).
        if (this != obj) {
            if (obj instanceof Pair2) {
                Pair2 other = (Pair2) obj;
                if (Intrinsics.areEqual(this.left, other.left) && Intrinsics.areEqual(this.right, other.right)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Object leftValue = this.left;
        int rightHash = 0;
        // Combines as 31 * leftHash + rightHash, with null hashing to 0: a null left and a right
        // hash of 5 give 5.
        int hashCode = (leftValue != null ? leftValue.hashCode() : 0) * 31;
        Object rightValue = this.right;
        if (rightValue != null) {
            rightHash = rightValue.hashCode();
        }
        return hashCode + rightHash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The label reads "Pair", not the class name.
        sb.append("Pair(left=");
        sb.append(this.left);
        sb.append(", right=");
        sb.append(this.right);
        sb.append(")");
        return sb.toString();
    }

    static {
        Companion = new Companion(null);
    }
}
