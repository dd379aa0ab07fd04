/*
 * Lazy cell: getValue runs the initializer once while locked on this instance, caches the result
 * and drops the initializer. The UNINITIALIZED sentinel marks the empty state, so null is a valid
 * cached result.
 */
package app.util;

import java.io.Serializable;

import app.function.Initializer;
import app.internal.Checks;

public final class LazyValue implements Serializable {
    public Initializer initializer;
    public volatile Object value;
    public final Object lock;

    public LazyValue(Initializer initializer) {
        this.initializer = initializer;
        this.value = Sentinel.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        Object result = value;
        if (result != Sentinel.UNINITIALIZED) return result;
        synchronized (lock) {
            result = value;
            // Re-checked because another thread may have finished while this one waited for the
            // lock.
            if (result == Sentinel.UNINITIALIZED) {
                Initializer initializer = this.initializer;
                Checks.checkNotNull(initializer);
                // If invoke throws, value stays UNINITIALIZED and the initializer is kept, so the
                // next call retries.
                result = initializer.invoke();
                value = result;
                this.initializer = null;
            }
        }
        return result;
    }

    public String toString() {
        // Tests the field first, so printing never triggers initialization.
        return value != Sentinel.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
