package tv.athena.util;

import java.util.Objects;

/**
 * Stand-in for the maker's tv.athena helper FP: null-safe equality.
 */
public final class FP {
    public static boolean eq(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
