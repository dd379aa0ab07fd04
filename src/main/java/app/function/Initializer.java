/*
 * Supplies the value a LazyValue computes on its first read.
 */
package app.function;

/**
 * Computes a value on demand.
 */
public interface Initializer {
    Object invoke();
}
