/*
 * Growable long array using the same scheme as IntVector: add appends, doubling from 8 slots when
 * full, and get reads only below size.
 */
package beldetia.util;

/**
 * Growable array of longs.
 */
public class LongVector {

    private long[] data = new long[8];
    private int size = 0;

    public void add(long v) {
        if (size == data.length) {
            // The ninth add copies the eight values into 16 slots.
            long[] d = new long[size * 2];
            System.arraycopy(data, 0, d, 0, size);
            data = d;
        }
        data[size++] = v;
    }

    public long get(int i) {
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int size() {
        return size;
    }
}
