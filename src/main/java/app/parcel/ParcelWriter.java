/*
 * Writes and scans keyed fields in an Android Parcel, where each field starts with an int size
 * followed by an int key. writeKey records where each field starts in offsets, and on the next key
 * goes back to fill in the previous field's size. seek moves position across those headers.
 * beginNested opens a child writer over the same Parcel and tables, bounded by the current field.
 */
package app.parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import app.lookup.LookupTable;

public final class ParcelWriter extends ParcelBase {
  public final Parcel parcel;
  public final String indent;
  public final SparseIntArray offsets;
  public final int start;
  public final int end;
  public int position;
  /**
   * Key of the field now open for writing; -1 means none, so the first writeKey call skips the
   * back-patch.
   */
  public int currentKey;
  /**
   * Key from the last header read by seek; it stays -1 until seek reads one.
   */
  public int nextKey;

  public ParcelWriter(Parcel parcel) {
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new LookupTable(),
        new LookupTable(), new LookupTable());
  }

  @Override
  public ParcelWriter beginNested() {
    Parcel parcel = this.parcel;
    int dataPosition = parcel.dataPosition();
    // The nested parcel ends where the current field ends, or at this parcel's end if none was read.
    int nestedEnd = this.position;
    if (nestedEnd == this.start) {
      nestedEnd = this.end;
    }

    String nestedIndent = this.indent + "  ";
    LookupTable first = this.firstTable;
    LookupTable second = this.secondTable;
    LookupTable third = this.thirdTable;
    return new ParcelWriter(parcel, dataPosition, nestedEnd, nestedIndent, first, second, third);
  }

  public ParcelWriter(Parcel parcel, int start, int end, String indent, LookupTable first,
      LookupTable second, LookupTable third) {
    super(first, second, third);
    this.offsets = new SparseIntArray();
    this.currentKey = -1;
    this.nextKey = -1;
    this.parcel = parcel;
    this.start = start;
    this.end = end;
    this.position = start;
    this.indent = indent;
  }

  @Override
  public boolean seek(int key) {
    // Walks the field headers (size, key) until the key is found or has been passed.
    while (this.position < this.end) {
      int next = this.nextKey;
      if (next == key) {
        return true;
      }

      // Keys are ordered by their decimal strings, not numerically: seeking 10 when the next key
      // is 9 returns false, since "9" sorts after "10".
      if (String.valueOf(next).compareTo(String.valueOf(key)) > 0) {
        return false;
      }

      int fieldStart = this.position;
      Parcel parcel = this.parcel;
      parcel.setDataPosition(fieldStart);
      int fieldSize = parcel.readInt();
      this.nextKey = parcel.readInt();
      this.position += fieldSize;
    }

    return this.nextKey == key;
  }

  @Override
  public void writeKey(int key) {
    int previousKey = this.currentKey;
    SparseIntArray offsets = this.offsets;
    Parcel parcel = this.parcel;
    // Back-patch the size of the previous field before starting a new one.
    if (previousKey >= 0) {
      int fieldStart = offsets.get(previousKey);
      int dataPosition = parcel.dataPosition();
      parcel.setDataPosition(fieldStart);
      // The stored size runs from the size slot to the current write position, so it includes the
      // 8-byte header: a field started at 100 with data ending at 120 stores 20, which is the step
      // seek adds to position.
      parcel.writeInt(dataPosition - fieldStart);
      parcel.setDataPosition(dataPosition);
    }

    this.currentKey = key;
    offsets.put(key, parcel.dataPosition());
    // Placeholder size, overwritten when writeKey is next called.
    parcel.writeInt(0);
    parcel.writeInt(key);
  }
}
