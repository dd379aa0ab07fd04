/*
 * Marker objects compared by identity: UNINITIALIZED marks an empty LazyValue, UNIT prints as
 * "kotlin.Unit", and any other value uses Object's toString.
 */
package app.util;

public final class Sentinel {
    public static final Sentinel UNINITIALIZED = new Sentinel(0);
    public static final Sentinel UNIT = new Sentinel(1);

    public final int value;

    public String toString() {
        switch (value) {
            case 1: {
                return "kotlin.Unit";
            }
            default: {
                return super.toString();
            }
        }
    }

    public Sentinel(int value) {
        this.value = value;
    }
}
