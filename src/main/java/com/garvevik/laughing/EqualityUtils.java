/*
 * Null-safe equality test, shared as a static helper.
 */
package com.garvevik.laughing;

final class EqualityUtils {
    private EqualityUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null and a non-null are not.
     */
    static boolean areEqual(Object a, Object b) {
        return (a == null ? b == null : a.equals(b));
    }
}
