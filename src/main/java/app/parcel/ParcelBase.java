/*
 * Keyed writers mark a field with writeKey and later find it with seek, which reports false for a
 * key it cannot find. beginNested gives a child writer that is expected to reuse the same three
 * table instances.
 */
package app.parcel;

import app.lookup.LookupTable;

/**
 * Base of the keyed parcel writers: three lookup tables shared with nested writers.
 */
public abstract class ParcelBase {
    public final LookupTable firstTable;
    public final LookupTable secondTable;
    public final LookupTable thirdTable;

    public ParcelBase(LookupTable firstTable, LookupTable secondTable, LookupTable thirdTable) {
        this.firstTable = firstTable;
        this.secondTable = secondTable;
        this.thirdTable = thirdTable;
    }

    public abstract ParcelBase beginNested();

    public abstract boolean seek(int key);

    public abstract void writeKey(int key);
}
