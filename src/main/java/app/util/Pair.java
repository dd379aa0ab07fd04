/*
 * Immutable two-value tuple with value equality: components are compared with Checks.areEqual and
 * hashed with null counted as zero.
 */
package app.util;

import java.io.Serializable;

import app.internal.Checks;

public final class Pair implements Serializable {
    public final Object component1;
    public final Object component2;

    public Pair(Object component1, Object component2) {
        this.component1 = component1;
        this.component2 = component2;
    }

    public String toString() {
        return "(" + component1 + ", " + component2 + ')';
    }

    public int hashCode() {
        Object obj = component1;
        // Hash is h1 * 31 + h2, e.g. hashes 2 and 5 give 67, and (null, 5) gives 5.
        int i = (obj == null ? 0 : obj.hashCode()) * 31;
        Object obj2 = component2;
        return i + (obj2 != null ? obj2.hashCode() : 0);
    }

    public boolean equals(Object obj) {
        // The same reference is equal without comparing components.
        if (this != obj) {
            if (!(obj instanceof Pair)) {
                return false;
            }
            Pair other = (Pair) obj;
            if (!Checks.areEqual(component1, other.component1)) {
                return false;
            }
            if (!Checks.areEqual(component2, other.component2)) {
                return false;
            }
        }
        return true;
    }
}
