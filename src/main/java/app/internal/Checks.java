/*
 * Null-tolerant helpers: equality where two nulls match, and a guard that throws
 * NullPointerException on null.
 */
package app.internal;

public final class Checks {

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
