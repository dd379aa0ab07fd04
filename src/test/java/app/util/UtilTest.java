/*
 * Covers the small value types in app.util and the keyed parcel writer: equality in Pair and
 * Failure, the one-time computation in LazyValue, and seeking keyed fields in a Parcel, which
 * needs Robolectric to provide a working Parcel.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.parcel.ParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Pair compares both parts and allows null in either. Its hash depends on order: (2, 3) gives
     * 2 * 31 + 3 = 65, while (3, 2) gives 3 * 31 + 2 = 95.
     */
    @Test
    public void pairComparesBothComponents() {
        assertEquals(new Pair("a", null), new Pair("a", null));
        assertNotEquals(new Pair("a", 1), new Pair("a", 2));
        assertNotEquals(new Pair(2, 3).hashCode(), new Pair(3, 2).hashCode());
        assertEquals(65, new Pair(2, 3).hashCode());
        assertEquals("(a, null)", new Pair("a", null).toString());
    }

    /**
     * The counter proves the initializer runs only once. toString reports the uninitialised state
     * without computing anything, and a null result is cached like any other value and prints as
     * null.
     */
    @Test
    public void lazyValueComputesOnceAndToStringDoesNotInitialise() {
        int[] calls = new int[1];
        LazyValue lazy = new LazyValue(() -> "v" + ++calls[0]);
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        assertEquals(0, calls[0]);
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.toString());
        assertEquals(1, calls[0]);
        LazyValue nullValue = new LazyValue(() -> null);
        assertEquals(null, nullValue.getValue());
        assertEquals("null", nullValue.toString());
    }

    /**
     * Failure equality goes by the exception's own equals, which for exceptions is identity: the
     * same instance matches, but a new exception with an equal message does not.
     */
    @Test
    public void failureEqualityFollowsException() {
        RuntimeException cause = new RuntimeException("x");
        assertEquals(new Failure(cause), new Failure(cause));
        assertNotEquals(new Failure(cause), new Failure(new RuntimeException("x")));
        assertEquals(new Failure(null), new Failure(null));
        assertEquals("Failure(java.lang.RuntimeException: x)", new Failure(cause).toString());
    }

    @Test
    public void parcelWriterFindsKeyedFields() {
        Parcel parcel = Parcel.obtain();
        ParcelWriter writer = new ParcelWriter(parcel);
        writer.writeKey(1);
        parcel.writeString("one");
        writer.writeKey(3);
        parcel.writeInt(33);
        writer.writeKey(5);
        parcel.writeString("five");

        // Each seek leaves the data position just past its key marker, so the next read returns
        // that field; the seeks run in ascending key order on one reader.
        parcel.setDataPosition(0);
        ParcelWriter reader = new ParcelWriter(parcel);
        assertTrue(reader.seek(1));
        assertEquals("one", parcel.readString());
        assertTrue(reader.seek(3));
        assertEquals(33, parcel.readInt());
        assertTrue(reader.seek(5));
        assertEquals("five", parcel.readString());

        // A key that was never written yields false, even though later keys exist.
        parcel.setDataPosition(0);
        assertFalse(new ParcelWriter(parcel).seek(2));

        // The nested writer reuses the parent's three tables rather than copying them, and its
        // indent is two spaces deeper.
        ParcelWriter nested = writer.beginNested();
        assertSame(writer.firstTable, nested.firstTable);
        assertSame(writer.secondTable, nested.secondTable);
        assertSame(writer.thirdTable, nested.thirdTable);
        assertEquals("  ", nested.indent);
        parcel.recycle();
    }
}
