/*
 * An untyped HashMap under its own name, used for ParcelBase's three tables.
 */
package app.lookup;

import java.util.HashMap;

public final class LookupTable extends HashMap<Object, Object> {
}
