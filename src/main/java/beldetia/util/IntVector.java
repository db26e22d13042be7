/*
 * Growable int array: add appends, doubling the backing array when it is full, get reads only
 * below size, clear resets the count without shrinking, and toArray copies out exactly size
 * values.
 */
package beldetia.util;

/**
 * Growable array of ints.
 */
public class IntVector {

    private int[] data = new int[8];
    private int size = 0;

    public void add(int v) {
        if (size == data.length) {
            // Capacity starts at 8 and doubles, so the ninth add moves the values into 16 slots.
            int[] d = new int[size * 2];
            System.arraycopy(data, 0, d, 0, size);
            data = d;
        }
        data[size++] = v;
    }

    public int get(int i) {
        // Slots from size upward keep old values after clear, and this check keeps them from being
        // read.
        if (i >= size) {
            throw new ArrayIndexOutOfBoundsException(i);
        }
        return data[i];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    public int[] toArray() {
        int[] a = new int[size];
        System.arraycopy(data, 0, a, 0, size);
        return a;
    }
}
