/*
 * Compares two possibly null values: two nulls are equal, null never equals a non-null, and
 * otherwise the first value's equals decides.
 */
package com.ixsario.music;

/**
 * Null-safe equality for fields that may be unset.
 */
final class EqualsUtil {
    private EqualsUtil() {
    }

    static boolean areEqual(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
