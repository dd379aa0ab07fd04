/*
 * Holder for a thrown exception: instances are equal when Checks.areEqual accepts their
 * exceptions, and hashCode and toString defer to the exception, e.g. "Failure(java.io.IOException:
 * timeout)".
 */
package app.util;

import java.io.Serializable;

import app.internal.Checks;

public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    public boolean equals(Object other) {
        return (other instanceof Failure) && Checks.areEqual(exception, ((Failure) other).exception);
    }

    public int hashCode() {
        return exception.hashCode();
    }

    public String toString() {
        return "Failure(" + exception + ')';
    }
}
